/*
 * Holds one author's institutions, person and roles, set once in the constructor and read only
 * through getters; the lists are kept as the references given, so the caller and this object share
 * them.
 */
package com.lanbelor.xds.metadata;

import java.util.List;

/**
 * The author classification of a document or submission set.
 */
public class AuthorMetadata
{
	private List<String> authorInstitution = null;
	private String authorPerson = null;
	private List<String> authorRole = null;

	public AuthorMetadata(List<String> authorInstitution, String authorPerson, List<String> authorRole)
	{
		this.authorInstitution = authorInstitution;
		this.authorPerson = authorPerson;
		this.authorRole = authorRole;
	}

	public List<String> getAuthorInstitution() { return authorInstitution; }
	public String getAuthorPerson() { return authorPerson; }
	public List<String> getAuthorRole() { return authorRole; }
}

package com.lanbelor.config.interfaces;

import com.lanbelor.config.interfaces.domain.Domains;

/**
 * A community (home community id) of a configuration: its country and its domains.
 */
public interface Community {

	String homeCommunityID();

	String country();

	Domains domains();
}

package com.melvitro.dto.base;

import com.melvitro.dto.filelocation.FileLocationDto;

/** A file location that holds an instance, with the transfer syntax of its file there. */
public class FLTsxInstanceListItem {

	private final FileLocationDto dto;
	private final String tsx;

	public FLTsxInstanceListItem(FileLocationDto dto, String tsx) {
		this.dto = dto;
		this.tsx = tsx;
	}

	public FileLocationDto getDto() { return dto; }
	public String getTsx() { return tsx; }

	public String toString() { return dto.getFlName() + "/" + tsx; }
}

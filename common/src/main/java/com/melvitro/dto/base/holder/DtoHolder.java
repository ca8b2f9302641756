package com.melvitro.dto.base.holder;

import com.melvitro.dto.base.DtoBase;

import java.util.HashMap;

/**
 * The root rows (patients, forward orders) waiting to be written to the database together, by
 * key.
 */
public class DtoHolder extends HashMap<String, DtoBase> {

	private static final long serialVersionUID = 1L;
}

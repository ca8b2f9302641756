package com.lanbelor.hl7v3.mapping;

/**
 * Two values, such as a message field (its Terser path) and the value it is given.
 */
public class Pair<K, V> {

	private final K key;
	private final V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}

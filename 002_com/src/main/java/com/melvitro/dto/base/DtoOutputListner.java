package com.melvitro.dto.base;

/**
 * Whatever takes the output of a DTO's handling (its log); a forward queue entry keeps one.
 */
public interface DtoOutputListner {
}

package com.melsavia.gafferscontrol.state;

/**
 * Marker interface for the validation configurations
 */
public interface ValidationConfiguration {
}

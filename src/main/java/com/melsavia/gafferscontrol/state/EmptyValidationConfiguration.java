/*
 * Implements ValidationConfiguration with no members of its own.
 */
package com.melsavia.gafferscontrol.state;

public class EmptyValidationConfiguration implements ValidationConfiguration {
}

/*
 * Holds one state's bindings, from binding name to its string value.
 */
package com.sollario.infinity.components.objectified.infinity;

import java.util.HashMap;

public class State
{
	public HashMap<String, String> bindings;
}

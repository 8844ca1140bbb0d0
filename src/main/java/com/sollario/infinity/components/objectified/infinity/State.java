package com.sollario.infinity.components.objectified.infinity;

import java.util.HashMap;

public class State
{
	public String name;
	public HashMap<String, String> bindings = new HashMap<String, String>();
}

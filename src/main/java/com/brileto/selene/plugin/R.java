package com.brileto.selene.plugin;

public final class R {
	private R() {}
}

package com.renbetro.app19487;

public final class R$drawable {
	public static final int icon=0x7f030000;
}

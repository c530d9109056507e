package com.renbetro.app19487;

public final class R$color {
	public static final int abc_tail_color=0x7f040000;
}

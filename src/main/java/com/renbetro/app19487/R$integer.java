package com.renbetro.app19487;

public final class R$integer {
	public static final int build_id=0x7f050000;
}

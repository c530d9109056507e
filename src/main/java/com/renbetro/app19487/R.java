package com.renbetro.app19487;

public final class R {
}

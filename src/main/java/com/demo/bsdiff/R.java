package com.demo.bsdiff;

public final class R {
    private R()
    {

    }
}

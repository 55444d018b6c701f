package com.telvetro.hotso;

import com.telvetro.support.ClubHelper;

public class HotSoConst {
    // Native libraries must sit in app-private storage.
    public static final ClubHelper.Type ClubType = ClubHelper.Type.INTERNAL_FILES;
}

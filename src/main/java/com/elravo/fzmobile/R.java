package com.elravo.fzmobile;

public final class R {
    public static final class string {
        public static final int permission_getfzudid=0x7f07001a;
        public static final int permission_getfzudid_description=0x7f07001b;
    }
}

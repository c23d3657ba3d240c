package com.mivorio.dev686881.app882918;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    public GlideConfiguration() {
    }

    /**
     * Only the builder's g field is changed; every other builder setting is left as it is.
     */
    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}

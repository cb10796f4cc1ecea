package com.mivorio.dev800077.app987176;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a
{
    @Override
    public final void a(f_2 builder)
    {
        // Only g is changed, so every other builder setting keeps its default.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}

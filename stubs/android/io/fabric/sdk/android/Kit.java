// Stand-in for the Fabric SDK's Kit: a library that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    /** Called once by Fabric.with. */
    protected abstract void onInit(Context context);
}

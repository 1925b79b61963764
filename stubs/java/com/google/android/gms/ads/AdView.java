// Stand-in for the Google Mobile Ads SDK (not served here): a banner view that shows nothing
// until loadAd, then a placeholder, one solid colour, full width and its ad size high.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private boolean loaded;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        setBackgroundColor(Color.rgb(0x30, 0x90, 0x40));
        requestLayout();
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        loaded = false;
        setBackground(null);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (!loaded) {
            setMeasuredDimension(0, 0);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), (int) (adSize.heightDp * density));
    }
}

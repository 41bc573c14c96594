/*
 * Resources built from the given assets, metrics and configuration, with getText and getColor
 * forwarded to a second Resources object; every other lookup is answered by this object itself.
 */
package com.pelnenix.bearing.client.util.resource;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.pelnenix.bearing.client.annotation.DBContext;

/**
 * The resources of a screen of the given database context. Texts and colours are answered by the
 * app's real resources.
 */
public class ResourceProxy extends Resources {

    private Resources realResources;

    public ResourceProxy(AssetManager assets, DisplayMetrics metrics, Configuration configuration, Context context,
                         DBContext.DBContextType contextType) {
        super(assets, metrics, configuration);
    }

    /**
     * Must be called before getText or getColor, which use the object given here.
     */
    public void setRealResources(Resources realResources) {
        this.realResources = realResources;
    }

    @Override
    public CharSequence getText(int id) {
        return realResources.getText(id);
    }

    @Override
    public int getColor(int id, Theme theme) {
        return realResources.getColor(id, theme);
    }
}

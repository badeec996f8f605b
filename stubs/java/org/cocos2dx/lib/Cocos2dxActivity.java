/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (org.cocos2dx.lib), which is not rebuilt
 * here. It only gives the viewer the layout it looks up: a RelativeLayout (id 119933) holding the
 * engine's GL view (id 119934). The engine's pages are not drawn.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout frame = new RelativeLayout(this);
        frame.setId(119933);
        Cocos2dxGLSurfaceView glView = new Cocos2dxGLSurfaceView(this);
        glView.setId(119934);
        frame.addView(glView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(frame);
    }
}

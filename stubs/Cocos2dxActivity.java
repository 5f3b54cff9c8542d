// Stand-in for the game engine's activity, which NodifyService names in its notifications' intent.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity
{
}

package com.beldario.cityguides1268.activities;

import com.mobotex.zim.ZimHelperActivity;

/**
 * The travel guide viewer: the entry of "zim_id", or the whole guide without it, of "appId"'s
 * checked guide file, in "titleColor".
 */
public class ZimActivity extends ZimHelperActivity {
}

package com.beldario.cityguides1268.activities;

/**
 * As GuideSimpleActivity (only dead code opens it).
 */
public class GuideSimpleNoPicActivity extends GuideSimpleActivity {
}

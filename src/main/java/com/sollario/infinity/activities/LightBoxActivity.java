package com.sollario.infinity.activities;

/**
 * The tablet popup: the template is shown over the dimmed previous screen; a tap outside closes it
 * (both from the theme AppTheme.LightBox in the manifest).
 */
public class LightBoxActivity extends InfinityActivity
{
}

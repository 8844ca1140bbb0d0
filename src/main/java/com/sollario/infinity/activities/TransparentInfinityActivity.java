package com.sollario.infinity.activities;

/**
 * A template screen drawn over the previous one (translucent theme in the manifest): the splash
 * and the popups whose template root is transparent.
 */
public class TransparentInfinityActivity extends InfinityActivity
{
}

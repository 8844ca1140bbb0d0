package com.sollario.subscriptionsdk.models;

/** A subscription product (only named in PS_Misc listener signatures). */
public class PS_SubscriptionProduct {
}

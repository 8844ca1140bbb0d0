package com.sollario.subscriptionsdk.models;

/** A single-edition purchase (only named in PS_Misc listener signatures). */
public class PS_EditionPurchase {
}

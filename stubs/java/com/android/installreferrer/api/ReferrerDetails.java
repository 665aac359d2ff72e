// Stand-in for the Play Install Referrer client's answer: the referrer text.
package com.android.installreferrer.api;

public interface ReferrerDetails {
    String getInstallReferrer();
}

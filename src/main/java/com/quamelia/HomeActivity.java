package com.quamelia;

/** The start: the landing screen of home.plist. */
public class HomeActivity extends LandingActivity {

    /**
     * Overrides the "landing" extra, so the start screen needs no intent extras.
     */
    @Override
    protected String getResource() {
        return "home.plist";
    }
}

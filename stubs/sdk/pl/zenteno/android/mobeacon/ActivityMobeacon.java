/*
 * Stand-in for the maker's beacon SDK (pl.zenteno.android.mobeacon), which can't be had here: a
 * plain AppCompatActivity with no beacon scanning.
 */
package pl.zenteno.android.mobeacon;

import android.support.v7.app.AppCompatActivity;

public class ActivityMobeacon extends AppCompatActivity {
}

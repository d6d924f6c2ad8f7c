/*
 * An empty ViewModel subclass that holds no state or logic.
 */
package com.peltalor.geomark.ui.abm;

import androidx.lifecycle.ViewModel;

public class AbmViewModel extends ViewModel {
}

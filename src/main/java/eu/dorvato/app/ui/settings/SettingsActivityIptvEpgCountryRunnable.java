/*
 * Wraps a deferred call that, when run, passes its six captured values unchanged to
 * SettingsActivity.saveIptvEpgCountries. Every field is public, final and set only in the
 * constructor, so each reference is fixed at creation. The array, list, set and holder are shared
 * objects, not copies, so whatever is written into them before run executes is what the save
 * receives.
 */
package eu.dorvato.app.ui.settings;

/**
 * <p>Lambda of <code>showIptvEpgCountryDialog</code> in
 * <code>eu.dorvato.app.ui.settings.SettingsActivity</code>.</p>
 */
public final class SettingsActivityIptvEpgCountryRunnable implements Runnable {
	// Instance creation

	public SettingsActivityIptvEpgCountryRunnable(final eu.dorvato.app.ui.settings.SettingsActivity activity,
	                                       final int[] countryIndices,
	                                       final java.util.List countries,
	                                       final java.util.Set selectedCountries,
	                                       final java.lang.Runnable onComplete,
	                                       final java.util.concurrent.atomic.AtomicReference dialogHolder) {
		super();

		this.activity = activity;

		this.countryIndices = countryIndices;
		this.countries = countries;
		this.selectedCountries = selectedCountries;
		this.onComplete = onComplete;
		this.dialogHolder = dialogHolder;
	}

	// From Runnable

	public final void run() {
		// Runs on whatever thread calls run; nothing here switches threads.
		this.activity.saveIptvEpgCountries(this.countryIndices, this.countries,
		                                  this.selectedCountries, this.onComplete,
		                                  this.dialogHolder);
	}

	// Instance variables

	public final eu.dorvato.app.ui.settings.SettingsActivity activity;
	/**
	 * The caller's array itself, so writes to it after creation reach the save.
	 */
	public final int[] countryIndices;
	public final java.util.List countries;
	public final java.util.Set selectedCountries;
	public final java.lang.Runnable onComplete;
	public final java.util.concurrent.atomic.AtomicReference dialogHolder;
}

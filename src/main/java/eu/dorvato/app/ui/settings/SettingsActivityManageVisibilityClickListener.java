/*
 * Click handler that passes the three tab buttons, the labels, the completion callback and the
 * clicked view to SettingsActivity.selectVisibilityTab. All of its fields are public, final and
 * set once in the constructor. Because the clicked view is passed along with the captured values,
 * one instance can be attached to several views.
 */
package eu.dorvato.app.ui.settings;

/**
 * <p>Lambda of <code>showManageVisibilityDialog</code> in
 * <code>eu.dorvato.app.ui.settings.SettingsActivity</code>.</p>
 */
public final class SettingsActivityManageVisibilityClickListener implements android.view.View.OnClickListener {
	// Instance creation

	public SettingsActivityManageVisibilityClickListener(final eu.dorvato.app.ui.settings.SettingsActivity activity,
	                                              final android.widget.Button liveTab,
	                                              final java.lang.String[] labels,
	                                              final android.widget.Button vodTab,
	                                              final android.widget.Button seriesTab,
	                                              final java.lang.Runnable onComplete) {
		super();

		this.activity = activity;

		this.liveTab = liveTab;
		this.labels = labels;
		this.vodTab = vodTab;
		this.seriesTab = seriesTab;
		this.onComplete = onComplete;
	}

	// From View.OnClickListener

	public final void onClick(final android.view.View view) {
		// The argument order follows the constructor, with labels between liveTab and vodTab, and
		// the clicked view goes last.
		this.activity.selectVisibilityTab(this.liveTab, this.labels, this.vodTab,
		                                  this.seriesTab, this.onComplete, view);
	}

	// Instance variables

	public final eu.dorvato.app.ui.settings.SettingsActivity activity;
	/** The Live TV, Films and Series tabs; the forwarded call keeps that order. */
	public final android.widget.Button liveTab;
	/**
	 * The same array object given to the constructor, passed on without copying.
	 */
	public final java.lang.String[] labels;
	public final android.widget.Button vodTab;
	public final android.widget.Button seriesTab;
	public final java.lang.Runnable onComplete;
}

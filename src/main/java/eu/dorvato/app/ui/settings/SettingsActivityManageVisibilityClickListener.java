package eu.dorvato.app.ui.settings;

/**
 * <p>Lambda of <code>showManageVisibilityDialog</code> in
 * <code>eu.dorvato.app.ui.settings.SettingsActivity</code>.</p>
 */
public final class SettingsActivityManageVisibilityClickListener implements android.view.View.OnClickListener {
	// Instance creation

	public SettingsActivityManageVisibilityClickListener(final eu.dorvato.app.ui.settings.SettingsActivity activity,
	                                              final android.widget.Button button,
	                                              final java.lang.String[] labels,
	                                              final android.widget.Button button1,
	                                              final android.widget.Button button2,
	                                              final java.lang.Runnable onComplete) {
		super();

		this.activity = activity;

		this.firstButton = button;
		this.labels = labels;
		this.secondButton = button1;
		this.thirdButton = button2;
		this.onComplete = onComplete;
	}

	// From View.OnClickListener

	public final void onClick(final android.view.View view) {
		// Every click passes the same three buttons, labels and onComplete, plus the clicked view
		// last.
		this.activity._lambda$showManageVisibilityDialog$61$eu_dorvato_app_ui_settings_SettingsActivity(this.firstButton, this.labels, this.secondButton,
		                                                                                                this.thirdButton, this.onComplete, view);
	}

	// Instance variables

	public final eu.dorvato.app.ui.settings.SettingsActivity activity;
	/**
	 * button, button1 and button2 are stored as firstButton, secondButton and thirdButton in
	 * argument order. The forwarded call keeps that order.
	 */
	public final android.widget.Button firstButton;
	public final java.lang.String[] labels;
	public final android.widget.Button secondButton;
	public final android.widget.Button thirdButton;
	public final java.lang.Runnable onComplete;
}

/*
 * One-method callback: the activity calls save to run the current page's save.
 */
package mic.app.gastosdiarios.activities;

/**
 * Save action that each page of ActivityAddRecords hands to the activity.
 */
public interface OnSaveListener {
    void save();
}

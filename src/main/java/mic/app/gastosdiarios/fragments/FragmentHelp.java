/*
 * Shows the themed help screen and hides the budgets, trends, agenda and accounts sections unless
 * func.isPRO() is true. Two description texts also act as tap triggers. The third and every later
 * tap on the movement-list text runs FixTimeAndDateIdx. The third and every later tap on the
 * budgets text opens a confirmation that sets force_week_update and starts ActivityUpdateTables.
 * Both counters are instance fields that are never reset, so they count for the life of the
 * fragment instance.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityUpdateTables;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.FixTimeAndDateIdx;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentHelp extends Fragment {


    private SharedPreferences preferences;
    /**
     * Tap counter for the movement-list text. For example, taps 1 and 2 do nothing, tap 3 runs the
     * fix, and tap 4 runs it again, because the count is never reset.
     */
    private int intfixDateIdx = 0;
    /**
     * Uses the same rule as the counter above: the dialog opens from the third tap onward.
     */
    private int intweekCount = 0; // CONTADOR DE TOQUES PARA MOSTRAR EL DIALOGO DE ACTUALIZAR SEMANAS

    private Context context;
    private Activity activity;
    private CustomDialog customDialog;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not an Activity. The activity is used
        // only as the Intent source in confirmWeekUpdate.
        this.activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_help, container, false);

        Function func = new Function(context);

        customDialog = new CustomDialog(context);

        // Kept for the handlers that write filters_enabled and force_week_update.
        preferences = func.getSharedPreferences();

        Theme theme = new Theme(context, view);
        theme.setScrollMain(R.id.scrollMain);
        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setImageView(R.id.image_add_income);
        theme.setImageView(R.id.image_add_expense);
        theme.setImageView(R.id.image_transfer);
        theme.setImageView(R.id.image_movement_list);
        theme.setImageView(R.id.image_budgets);
        theme.setImageView(R.id.image_report_by_date);
        theme.setImageView(R.id.image_report_by_category);
        theme.setImageView(R.id.image_trends);
        theme.setImageView(R.id.image_agenda);
        theme.setImageView(R.id.image_accounts);
        theme.setImageView(R.id.image_frequent_records);
        theme.setImageView(R.id.image_settings);
        theme.setTextView(R.id.title_add_income);
        theme.setTextView(R.id.title_add_expense);
        theme.setTextView(R.id.title_transfer);
        theme.setTextView(R.id.title_movement_list);
        theme.setTextView(R.id.title_budgets);
        theme.setTextView(R.id.title_report_by_date);
        theme.setTextView(R.id.title_report_by_category);
        theme.setTextView(R.id.title_trends);
        theme.setTextView(R.id.title_agenda);
        theme.setTextView(R.id.title_accounts);
        theme.setTextView(R.id.title_frequent_records);
        theme.setTextView(R.id.title_settings);
        theme.setTextView(R.id.text_add_income);
        theme.setTextView(R.id.text_add_expense);
        theme.setTextView(R.id.text_transfer);
        TextView textMovementList = theme.setTextView(R.id.text_movement_list);
        TextView textBudgets = theme.setTextView(R.id.text_budgets);
        theme.setTextView(R.id.text_report_by_date);
        theme.setTextView(R.id.text_report_by_category);
        theme.setTextView(R.id.text_trends);
        theme.setTextView(R.id.text_agenda);
        theme.setTextView(R.id.text_accounts);
        theme.setTextView(R.id.text_frequent_records);
        theme.setTextView(R.id.text_settings);


        // Ocultamos las caracteristicas desabilitadas para la version gratuita.
        if (!func.isPRO()) {
            // GONE, unlike INVISIBLE, also removes the space these sections would take.
            LinearLayout layoutBudgets = view.findViewById(R.id.layoutBudgets);
            LinearLayout layoutTrends = view.findViewById(R.id.layoutTrends);
            LinearLayout layoutAgenda = view.findViewById(R.id.layoutAgenda);
            LinearLayout layoutAccounts = view.findViewById(R.id.layoutAccounts);
            layoutBudgets.setVisibility(View.GONE);
            layoutTrends.setVisibility(View.GONE);
            layoutAgenda.setVisibility(View.GONE);
            layoutAccounts.setVisibility(View.GONE);
        }

        // Uses the TextViews returned by theme.setTextView as tap targets for the two counters.
        textMovementList.setOnClickListener(this::onDateIdxClick);

        textBudgets.setOnClickListener(this::onWeekCountClick);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(context);
    }

    private void enableFilters(Dialog dialog, View view) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // readers in the same process see the value right away.
        preferences.edit().putBoolean("filters_enabled", true).apply();
        dialog.dismiss();
    }

    private void disableFilters(Dialog dialog, View view) {
        preferences.edit().putBoolean("filters_enabled", false).apply();
        dialog.dismiss();
    }

    /**
     * Reuses the confirm layout with English labels written in code, which is why the lint check
     * is suppressed. Each button records a choice: Enable stores true and Disable stores false.
     */
    @SuppressLint("SetTextI18n")
    private void dialogFilter() {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        buttonOk.setText("Enable");
        buttonCancel.setText("Disable");
        textBody.setText("Enable or disable filters from the list of movements?");

        buttonOk.setOnClickListener(view -> enableFilters(dialog, view));

        buttonCancel.setOnClickListener(view -> disableFilters(dialog, view));
    }

    /**
     * Yes starts the week update. No only dismisses and leaves the counter as it is, so the next
     * tap on the budgets text asks again.
     */
    @SuppressLint("SetTextI18n")
    private void dialogWeekNumbers() {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        buttonOk.setText("Yes");
        buttonCancel.setText("No");
        textBody.setText("Do you want to update the number of weeks in the database?");


        buttonOk.setOnClickListener(view -> confirmWeekUpdate(dialog, view));

        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * The flag is saved in preferences and also passed as an extra, and start_activity_main is
     * false. apply makes the preference visible in memory before the activity starts.
     */
    private void confirmWeekUpdate(Dialog dialog, View view) {
        preferences.edit().putBoolean("force_week_update", true).apply();
        Intent intent = new Intent(activity, ActivityUpdateTables.class);
        intent.putExtra("start_activity_main", false);
        intent.putExtra("force_week_update", true);
        context.startActivity(intent);
        dialog.dismiss();
    }

    /**
     * Called on each tap. From the third tap onward, every tap builds and executes a new
     * FixTimeAndDateIdx.
     */
    private void onDateIdxClick(View view) {
        intfixDateIdx++;
        if (intfixDateIdx >= 3) {
            new FixTimeAndDateIdx(context).execute();
        }
    }

    /**
     * Called on each tap. From the third tap onward, every tap opens a fresh confirmation dialog.
     */
    private void onWeekCountClick(View view) {
        intweekCount++;
        if (intweekCount >= 3) {
            dialogWeekNumbers();
        }
    }
}

/*
 * Builds a screen with three buttons and a fixed list of contribution entries, and routes each
 * button to a flow that can end in a mail chooser addressed to support_email. The FAQ button opens
 * the FAQ at once. The suggestions button first shows a confirm dialog that leads either to a
 * suggestion form or to the FAQ. The translations button opens a form where the user picks a
 * source string from a second list dialog and types a replacement. The picked string is kept in
 * originalString so the send step can compare it with the typed text and put both in the mail
 * body.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterContribution;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelContribution;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentDevelopment extends Fragment {


    /**
     * Reused for every dialog. The setTextDialog, setButtonDialog, setEditDialog and
     * setSpinnerDialog calls take no dialog argument and are always made right after buildDialog.
     */
    private CustomDialog customDialog;
    private Function func;
    private Context context;
    /**
     * Source string last chosen in the translation list. It starts empty and is not cleared when a
     * new translation dialog opens, so a previous pick carries over.
     */
    private String originalString = "";

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for onCreateView and onResume, which both run after attach.
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_development, container, false);


        // func and customDialog are created before any listener is set, so every click handler
        // below can use them.
        func = new Function(context);


        customDialog = new CustomDialog(context);


        Theme theme = new Theme(context, view);
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setTextView(R.id.text3);
        Button buttonFAQ = theme.setButton(R.id.buttonFAQ);
        Button buttonSuggestions = theme.setButton(R.id.buttonSuggestions);
        Button buttonTranslations = theme.setButton(R.id.buttonTranslations);
        theme.setHeaderText(R.id.textContributions);
        ListView listContributions = theme.setListView(R.id.listContributions);


        // getListContributions reads strings through func, so it must run after func is set above.
        AdapterContribution adapter = new AdapterContribution(context, getListContributions());
        listContributions.setAdapter(adapter);


        buttonFAQ.setOnClickListener(this::onFaqButtonClick);
        buttonSuggestions.setOnClickListener(this::onSuggestionsButtonClick);
        buttonTranslations.setOnClickListener(this::onTranslationsButtonClick);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();


        // A new SetAnalytics is built on every resume and not kept, so whatever it does happens in
        // its constructor.
        new SetAnalytics(context);
    }

    private void onFaqButtonClick(View view) {
        func.openFAQ();
    }

    private void onSuggestionsButtonClick(View view) {
        dialogReadFAQ();
    }

    private void onTranslationsButtonClick(View view) {
        dialogTranslations();
    }

    private void dismissAndShowSuggestions(Dialog dialog, View view) {
        dialog.dismiss();
        dialogSuggestions();
    }

    private void dismissAndOpenFAQ(Dialog dialog, View view) {
        dialog.dismiss();
        func.openFAQ();
    }

    /**
     * Both buttons dismiss and move on. OK continues to the suggestion form and Cancel opens the
     * FAQ, so neither button just closes the dialog.
     */
    private void dialogReadFAQ() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);


        textBody.setText(R.string.message_question_14);
        buttonOk.setOnClickListener(view -> dismissAndShowSuggestions(dialog, view));
        buttonCancel.setOnClickListener(view -> dismissAndOpenFAQ(dialog, view));
    }

    private void onSendSuggestionClick(EditText editText, Dialog dialog, View view) {
        sendSuggestion(editText, dialog);
    }

    /**
     * The subject row is hidden because sendSuggestion builds the subject itself. The recipient is
     * filled with support_email and disabled so it cannot be edited. Send starts disabled, and the
     * watcher from func.getWatcher is the only code here that receives the button after this
     * point.
     */
    private void dialogSuggestions() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_send_gmail, true);
        customDialog.setTextDialog(R.id.textGmail);
        customDialog.setTextDialog(R.id.textSendTo);
        dialog.findViewById(R.id.layoutSubject).setVisibility(View.GONE);
        EditText editSendTo = customDialog.setEditDialog(R.id.editSendTo);
        editSendTo.setText(R.string.support_email);
        editSendTo.setEnabled(false);
        EditText editBody = customDialog.setEditDialog(R.id.editBody);
        Button buttonSend = customDialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        buttonSend.setEnabled(false);

        editBody.addTextChangedListener(func.getWatcher(editBody, buttonSend));

        buttonSend.setOnClickListener(view ->
                onSendSuggestionClick(editBody, dialog, view));
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    private void onTranslationSpinnerClick(EditText stringresult, View view){
        getListStrings(stringresult);
    }
    private void onSendTranslationClick(EditText stringresult, Dialog dialog, View view){
        sendSuggestionTranslation(stringresult, dialog);
    }
    /**
     * Tapping spinnerString opens the string picker, which fills stringresult. Send checks the
     * text and mails it, while Cancel only dismisses.
     */
    private void dialogTranslations() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_translate, true);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        TextView spinnerString = customDialog.setSpinnerDialog(R.id.spinnerString);
        EditText stringresult = customDialog.setEditDialog(R.id.editString);
        Button buttonSend = customDialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        spinnerString.setOnClickListener(view -> onTranslationSpinnerClick(stringresult, view));
        buttonSend.setOnClickListener(view -> onSendTranslationClick(stringresult, dialog, view));
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Ten entries in fixed order: the collaborator line first, then translations 09 down to 01.
     */
    private List<ModelContribution> getListContributions() {
        List<ModelContribution> data = new ArrayList<>();
        data.add(new ModelContribution(func.getstr(R.string.development_collaborator)));
        data.add(new ModelContribution(func.getstr(R.string.development_translation_09)));
        data.add(new ModelContribution(func.getstr(R.string.development_translation_08)));
        data.add(new ModelContribution(func.getstr(R.string.development_translation_07)));
        data.add(new ModelContribution(func.getstr(R.string.development_translation_06)));
        data.add(new ModelContribution(func.getstr(R.string.development_translation_05)));
        data.add(new ModelContribution(func.getstr(R.string.development_translation_04)));
        data.add(new ModelContribution(func.getstr(R.string.development_translation_03)));
        data.add(new ModelContribution(func.getstr(R.string.development_translation_02)));
        data.add(new ModelContribution(func.getstr(R.string.development_translation_01)));

        return data;
    }

    /**
     * Opens a second dialog on top of the translation form. Its views are found through the dialog
     * itself.
     */
    private void getListStrings(EditText stringresult) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        // The same list instance backs the adapter and the click handler, so a click position
        // always indexes the row that was shown.
        final List<String> listString = func.getListStrings();

        ListView listView = dialog.findViewById(R.id.listView);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(dialog.getContext(),
                android.R.layout.simple_list_item_1, listString);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) ->
                onTranslationItemSelected(listString, stringresult, dialog, parent, view, position, id));
    }

    /**
     * Only the list dialog is dismissed, so the translation form stays open. The chosen text is
     * copied into the edit field so the user edits from the original, and it is kept in
     * originalString for the send check.
     */
    private void onTranslationItemSelected(List<String> listString, EditText stringresult, Dialog dialog, AdapterView<?> adapter, View view, int position, long id) {
        originalString = listString.get(position);
        stringresult.setText(originalString);
        dialog.dismiss();
    }

    /**
     * ENVIA SUGERENCIA MEDIANTE CORREO ELECTRONICO
     **/
    private void sendSuggestion(EditText editBody, Dialog d) {

        // The body is the typed text, a blank line, then the device info from func.
        String body = editBody.getText().toString() + "\n \n" + func.getDeviceInfo();

        String subject = func.getAppNameAndVersion();

        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{func.getstr(R.string.support_email)});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);
        // The message/rfc822 type, together with the chooser, offers mail-capable apps. The
        // chooser title is the app name.
        email.setType("message/rfc822");
        startActivity(Intent.createChooser(email, func.getstr(R.string.app_name)));

        // The form closes after the chooser is launched, whatever the user then picks.
        d.dismiss();
    }

    /**
     * ENVIA SUGERENCIA MEDIANTE CORREO ELECTRONICO
     **/
    private void sendSuggestionTranslation(EditText translation, Dialog d) {

        // An empty entry shows the attention_36 message and leaves the form open for correction.
        if (translation.getText().toString().isEmpty()) {
            customDialog.createDialog(R.string.message_attention_36, "", R.layout.dialog_attention);
        } else {

            // An entry identical to the picked original shows attention_15 instead of sending.
            if (originalString.equals(translation.getText().toString())) {
                customDialog.createDialog(R.string.message_attention_15, "", R.layout.dialog_attention);
            } else {

                // For example, if the original is "Save" and the entry is "Guardar", the body is
                // the language string, then "\n'Save' \n->\n'Guardar'".
                String body = func.getstr(R.string.language) +
                        "\n'" + originalString + "' \n->\n" +
                        "'" + translation.getText().toString() + "'";

                // The subject is the app name and version from func plus a fixed suffix, so these
                // mails differ from plain suggestions.
                String subject = func.getAppNameAndVersion() + " translation suggestion";


                Intent email = new Intent(Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{func.getstr(R.string.support_email)});
                email.putExtra(Intent.EXTRA_SUBJECT, subject);
                email.putExtra(Intent.EXTRA_TEXT, body);
                email.setType("message/rfc822");
                startActivity(Intent.createChooser(email, func.getstr(R.string.app_name)));

                d.dismiss();

            }
        }

    }

}

/*
 * Shows recent bulk conversion results as CSV text and lets the user share it as a file, save it
 * to a picked document or copy it. onCreateView installs a CrashHandler if none is set, wires the
 * buttons and starts a background thread. That thread fills csvBuffer from
 * TransformFragment.bulkResults and then posts the text to resultView. Share and save read
 * csvBuffer at click time rather than the view's text. The host must implement
 * BulkConversionListener, which onAttach checks.
 */
package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.dialog.DialogCallback;
import app.crash.CrashHandler;
import assets.DocumentWriter;
import app.files.FilePicker;
import app.monetize.AppSettings;
import app.prefs.AppLog;
import app.prefs.AppUtils;
import app.prefs.ClipboardReader;
import app.resources.Ids;
import app.resources.Layouts;
import app.resources.Strings;

import com.braravex.degrees2utm.activities.MainActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows the list of recent conversions in CSV format.
 * */
public class BulkConversionFragment extends Fragment {

    /**
     * Filled by the background thread started in onCreateView, and read by share, save and the
     * result view. Each onCreateView empties it first, so recreating the view on the same instance
     * shows the header and entries once.
     */
    public final StringBuilder csvBuffer = new StringBuilder();
    /**
     * Set to the host in onAttach and cleared in onDetach.
     */
    public BulkConversionListener listener;
    public TextView resultView;
    /**
     * Created anew on each onCreateView, and its pickDocument call reports the chosen Uri through
     * a callback.
     */
    public FilePicker documentPicker;
    public AppSettings premiumManager;

    public BulkConversionFragment() {
    } // BulkConversionFragment

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement BulkConversionListener fails at once with
        // a RuntimeException.
        if (context instanceof BulkConversionListener) {
            listener = (BulkConversionListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener");
        }
    } // onAttach

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(Layouts.fragment_bulk_conversion, container, false);

        // Handle exceptions and register a handler that will record the stack trace and cause.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler))
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getActivity()));

        documentPicker = new FilePicker(this);
        premiumManager = new AppSettings(getActivity());
        resultView = rootView.findViewById(Ids.result_text);

        // Create and send a CSV file containing all recent coordinates conversions.
        View shareBtn = rootView.findViewById(Ids.share_button);
        shareBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                try {
                    // The timestamp in the name makes each share write a new file in the app's
                    // external "text" directory rather than overwrite an earlier one.
                    String fileName = "coordinates_" + AppUtils.currentTimestamp() + ".csv";
                    File outputFile = new File(getActivity().getExternalFilesDir("text"), fileName);

                    FileOutputStream outputStream = new FileOutputStream(outputFile);
                    OutputStream myStream = new BufferedOutputStream(outputStream);
                    // Writes the whole buffer with the platform default charset. Closing the
                    // buffered stream flushes it and closes the underlying FileOutputStream.
                    myStream.write(csvBuffer.toString().getBytes());
                    myStream.close();

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType(FilePicker.getMimeType("txt"));
                    Uri fileURI;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // From Android 7.0 on, the file is shared through the FileProvider.
                        fileURI = FileProvider.getUriForFile(getActivity(), "com.braravex.degrees2utm.provider", outputFile);
                    } else {
                        fileURI = Uri.fromFile(outputFile);
                    }
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
                    // This flag lets the app that receives the intent read the shared URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getActivity().startActivity(Intent.createChooser(shareIntent, getActivity().getString(Strings.share_csv_list)));
                } catch (Exception e) {
                    // Any failure here, I/O or otherwise, is only logged with its message, and the
                    // user sees nothing.
                    AppLog.logError("_bulk_share", e.getMessage());
                }
            }
        });

        // Save CSV coordinates to a picked document.
        View saveBtn = rootView.findViewById(Ids.save_button);
        saveBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Execute callback once a Uri is picked
                documentPicker.pickDocument(new FilePicker.PickCallback() {
                    @Override
                    public void onUriPicked(Uri pickedUri) {
                        try {
                            // Reads the buffer when the document is picked, so it holds whatever
                            // the background thread has built by then.
                            String textContent = csvBuffer.toString();
                            String filePrefix = "coordinates";
                            // Builds a name such as "coordinates_<timestamp>.csv" from the prefix
                            // and AppUtils.currentTimestamp().
                            String fileName = String.format(Locale.ENGLISH, "%s_%s.csv", filePrefix, AppUtils.currentTimestamp());
                            DocumentWriter.write(fileName, pickedUri, textContent.getBytes(), false, getActivity());
                            AppUtils.showToast(getActivity().getString(Strings.save_text_file_message_long), getActivity());
                        } catch (Exception e) {
                            // Any exception from writing the document shows an error alert, and
                            // the success toast above is not shown.
                            AppUtils.showAlert(
                                    getActivity().getString(Strings.error_oh_snapp), getActivity().getString(Strings.op_failed), getActivity()
                            );
                        }
                    }
                });
            }
        });

        // Copy result to clipboard
        View copyBtn = rootView.findViewById(Ids.copy_button);
        copyBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Copies what the view shows, trimmed. Blank text copies nothing, and the toast
                // appears only when copyText reports success.
                String content = resultView.getText().toString().trim();
                if (!content.isEmpty()) {
                    ClipboardReader cp = new ClipboardReader();
                    boolean isSuccess = cp.copyText(getActivity(), content);
                    if (isSuccess)
                        AppUtils.showToast(getActivity().getString(Strings.toast_msg_copied), getActivity());
                }
            }
        });

        ImageView batchSizeLimitBtn = rootView.findViewById(Ids.batch_size_limit_button);
        // Premium users never see the button, but its click listener is still attached below.
        if (premiumManager.isPremium())
            batchSizeLimitBtn.setVisibility(View.GONE);
        batchSizeLimitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Promote upgrade and go pro
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Batch Size Limit");
                builder.setMessage("Subscribe to Premium to remove batch size limit.");
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogCallback callback = new DialogCallback() {
                            @Override
                            public void onResult(String sku) {
                                if (!sku.contentEquals("grid_conversion_monthly_subs")) {
                                    sku.contentEquals("grid_conversion_yearly_subs");
                                }
                            }
                        };
                        // Registers the callback on the shared MainActivity instance first. The
                        // premium info dialog is then shown through the object that
                        // setPurchaseListener returns.
                        MainActivity.getInstance().setPurchaseListener(callback).showInfoDialog(getActivity(),
                                getActivity().getResources().getString(Strings.premium_dialog_title),
                                getActivity().getResources().getString(Strings.premium_dialog_message));
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog, and no purchase flow starts.
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Convert recent conversions to CSV
        final Activity activity = getActivity();
        // Arguments after the message make the dialog indeterminate and not cancelable by the
        // user.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null,
                getActivity().getString(Strings.generating_conversion_history), true, false);
        // The CSV is built off the UI thread. The progress dialog is indeterminate and not
        // cancelable, and it closes only after the text has been set. The thread uses the activity
        // taken here, so it still ends when the fragment is detached meanwhile.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                csvBuffer.setLength(0);
                csvBuffer.append(
                        String.format(Locale.ENGLISH, "# Bulk conversion by %s\n", activity.getString(Strings.application_name))
                );
                // Each item becomes one line after the header. With items "a,b" and "c,d" the
                // buffer is the header line, then "a,b\n" and "c,d\n". An empty list leaves only
                // the header.
                for (String item : (ArrayList<String>) TransformFragment.bulkResults) {
                    csvBuffer.append(item+"\n");
                }

                // View updates and the dialog dismissal are posted to the UI thread because
                // Android views must not be touched from the worker thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultView.setText(csvBuffer.toString());
                        // Dismisses the dialog only if it is still showing.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        });
        // onCreateView returns at once. resultView stays empty until the worker posts its text.
        thread.start();
        return rootView;
    } // onCreateView

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference after detach means listener is null until the next onAttach.
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Declares no methods. It serves only as the type onAttach requires the host to implement.
     */
    public interface BulkConversionListener {
    }

}

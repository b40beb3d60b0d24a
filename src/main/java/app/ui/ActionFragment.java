/*
 * Shows a consent screen with a privacy-policy link, an accept button and a decline button.
 * Accepting stores true in AppSettings and then calls the host's onConfirm. Declining stores false
 * and finishes the host activity. The host context must implement ConfirmListener, and the
 * reference is dropped in onDetach.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.R;
import app.monetize.AppSettings;
import app.prefs.AppLinks;

public class ActionFragment extends Fragment {

    /**
     * Created in onCreateView, before any click handler can run, so the handlers can use it
     * directly.
     */
    private AppSettings settings;

    private ConfirmListener listener;

    public interface ConfirmListener {

        void onConfirm();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that can't receive the confirmation fails at attach with a RuntimeException, not
        // later on a tap.
        if (context instanceof ConfirmListener) {
            listener = (ConfirmListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_action, container, false);

        this.settings = new AppSettings(getActivity());

        View privacyLink = view.findViewById(R.id.privacy_policy_button);
        privacyLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLinks links = new AppLinks(getActivity());
                        links.openPrivacyPolicy();
                    }
                }
        );

        View button = view.findViewById(R.id.accept_button);
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.setAccepted(true);
                        // listener is null after onDetach, so a late tap then only stores the flag
                        // and calls nothing.
                        if (listener != null) {
                            settings.setAccepted(true);
                            listener.onConfirm();
                        }
                    }
                }
        );

        view.findViewById(R.id.decline_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.setAccepted(false);
                        // Declining closes the whole host activity, not just this fragment.
                        getActivity().finish();
                    }
                }
        );

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}

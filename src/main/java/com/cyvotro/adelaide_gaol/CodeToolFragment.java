/*
 * Shows a numeric keypad that builds a code of up to four digits in a text box, with a key that
 * removes the last digit and a submit key that stores the code in the application globals and asks
 * the host activity to load the pinboard. The host activity must implement LoadPinboardInterface;
 * both onAttach overloads check this and keep the activity as the callback used on submit. The key
 * views are looked up from the activity once the layout is attached and held in static fields.
 */
package com.cyvotro.adelaide_gaol;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;
import com.cyvotro.adelaide_gaol.helpers.LoadPinboardTask.LoadPinboardInterface;

public class CodeToolFragment extends Fragment implements View.OnClickListener {
    ApplicationGlobals appglobals;
    private LoadPinboardInterface mCallback;
    private Activity activity;
    /**
     * These views are static, so all instances share them, and each onActivityCreated overwrites
     * them with the latest views.
     */
    protected static TextView textCodeBox;
    protected static TextView textCode0;
    protected static TextView textCode1;
    protected static TextView textCode2;
    protected static TextView textCode3;
    protected static TextView textCode4;
    protected static TextView textCode5;
    protected static TextView textCode6;
    protected static TextView textCode7;
    protected static TextView textCode8;
    protected static TextView textCode9;
    protected static TextView textCodeClear;
    protected static ImageView imageCodeSubmit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.code_layout, container, false);
        appglobals = (ApplicationGlobals) getActivity().getApplication();
        activity = getActivity();

        // Clicks on the root view carry no tag and no matching id, so onClick ignores them.
        rootView.setOnClickListener(CodeToolFragment.this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are found through the activity rather than rootView, which works only once this
        // fragment's view is in the activity's hierarchy; this is why the lookup runs in
        // onActivityCreated. The box is emptied each time the view is created.
        textCodeBox = (TextView) getActivity().findViewById(R.id.textCodeBox);
        textCodeBox.setText("");

        textCode0 = (TextView) getActivity().findViewById(R.id.code_key_0);
        // The shared tag lets onClick handle all ten digit keys in one branch, appending each
        // key's own text.
        textCode0.setTag("CodeNumber");
        textCode0.setOnClickListener(CodeToolFragment.this);

        textCode1 = (TextView) getActivity().findViewById(R.id.code_key_1);
        textCode1.setTag("CodeNumber");
        textCode1.setOnClickListener(CodeToolFragment.this);

        textCode2 = (TextView) getActivity().findViewById(R.id.code_key_2);
        textCode2.setTag("CodeNumber");
        textCode2.setOnClickListener(CodeToolFragment.this);

        textCode3 = (TextView) getActivity().findViewById(R.id.code_key_3);
        textCode3.setTag("CodeNumber");
        textCode3.setOnClickListener(CodeToolFragment.this);

        textCode4 = (TextView) getActivity().findViewById(R.id.code_key_4);
        textCode4.setTag("CodeNumber");
        textCode4.setOnClickListener(CodeToolFragment.this);

        textCode5 = (TextView) getActivity().findViewById(R.id.code_key_5);
        textCode5.setTag("CodeNumber");
        textCode5.setOnClickListener(CodeToolFragment.this);

        textCode6 = (TextView) getActivity().findViewById(R.id.code_key_6);
        textCode6.setTag("CodeNumber");
        textCode6.setOnClickListener(CodeToolFragment.this);

        textCode7 = (TextView) getActivity().findViewById(R.id.code_key_7);
        textCode7.setTag("CodeNumber");
        textCode7.setOnClickListener(CodeToolFragment.this);

        textCode8 = (TextView) getActivity().findViewById(R.id.code_key_8);
        textCode8.setTag("CodeNumber");
        textCode8.setOnClickListener(CodeToolFragment.this);

        textCode9 = (TextView) getActivity().findViewById(R.id.code_key_9);
        textCode9.setTag("CodeNumber");
        textCode9.setOnClickListener(CodeToolFragment.this);

        textCodeClear = (TextView) getActivity().findViewById(R.id.code_key_clear);
        textCodeClear.setOnClickListener(CodeToolFragment.this);

        imageCodeSubmit = (ImageView) getActivity().findViewById(R.id.code_key_submit);
        imageCodeSubmit.setOnClickListener(CodeToolFragment.this);
    }

    @Override
    public void onClick(View v) {
        String entryString;

        // The tag is checked before the id. Digits are appended only while the box holds fewer
        // than four characters: "123" plus "4" gives "1234", and any further digits are ignored.
        if (v.getTag() != null && v.getTag().toString().contentEquals("CodeNumber")) {
            if (textCodeBox.getText().length() < 4) {
                textCodeBox.append(((TextView) v).getText());
            }
        } else {
            switch (v.getId()) {
                case R.id.code_key_clear:
                    entryString = textCodeBox.getText().toString();
                    if (entryString.length() > 0) {
                        // Removes the last character, so "1234" becomes "123"; an empty box is
                        // left unchanged.
                        String newCodeString = new StringBuilder(entryString).deleteCharAt(entryString.length() - 1).toString();
                        textCodeBox.setText(newCodeString);
                    }
                    break;
                case R.id.code_key_submit:
                    // Because digit entry stops at four, this check means submit accepts exactly
                    // four digits.
                    if (textCodeBox.getText().length() < 4) {
                        Toast.makeText(getActivity(), R.string.code_too_short, Toast.LENGTH_LONG).show();
                    } else {
                        /* check if there's currently a load Pinboard task running */
                        View rootProgressView = getActivity().findViewById(R.id.pinboard_progress);

                        // A visible progress view means a pinboard load is in progress, and submit
                        // is then ignored.
                        if (rootProgressView.getVisibility() != View.VISIBLE) {
                            // The code is stored in the globals before the callback runs, so the
                            // load started by the callback can read it.
                            appglobals.codeEntered = textCodeBox.getText().toString();
                            mCallback.loadPinboard("code_this", null);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        super.onAttach(context);
        if (activity == null)
            activity = (Activity) context;

        try {
            mCallback = (LoadPinboardInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LoadPinboardInterface");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof LoadPinboardInterface)) {
            throw new ClassCastException(activity.toString()
                    + " must implement LoadPinboardTask.LoadPinboardInterface");
        }

        mCallback = (LoadPinboardInterface) activity;
    }
}

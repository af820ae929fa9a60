package com.cyvotro.adelaide_gaol;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.cyvotro.adelaide_gaol.item_models.CaptureTextObject;
import com.cyvotro.adelaide_gaol.nav_drawer.NavDrawerBaseActivity;

/**
 * Editor for a text capture, opened by NavDrawerBaseActivity.editTextItem. The text object
 * comes from the activity's captureTextObjectHolder, which must be set before the editor opens.
 */
public class CaptureEditTextFragment extends Fragment implements View.OnClickListener {
    private CaptureTextObject captureTextObject;
    protected EditText editTitle;
    protected EditText editDescription;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.capture_edit_text, container, false);
        captureTextObject = ((NavDrawerBaseActivity) getActivity()).captureTextObjectHolder;

        editTitle = (EditText) rootView.findViewById(R.id.editTitle);
        editTitle.setText(captureTextObject.getTitle());

        // The visitor's text is the description, which saveExtraFields also writes into the
        // text file itself.
        editDescription = (EditText) rootView.findViewById(R.id.editDescription);
        editDescription.setText(captureTextObject.getDescription());

        Button buttonSave = (Button) rootView.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(CaptureEditTextFragment.this);

        Button buttonDelete = (Button) rootView.findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(CaptureEditTextFragment.this);

        return rootView;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSave:
                captureTextObject.setTitle(editTitle.getText().toString());
                captureTextObject.setDescription(editDescription.getText().toString());
                captureTextObject.saveExtraFields(getActivity());
                closeEditor();
                break;
            case R.id.buttonDelete:
                captureTextObject.deleteFiles(getActivity());
                closeEditor();
                break;
            default:
                break;
        }
    }

    /**
     * Closing clears the activity's holders. The collection is then re-read from storage so it
     * shows the change.
     */
    private void closeEditor() {
        NavDrawerBaseActivity activity = (NavDrawerBaseActivity) getActivity();
        activity.closeToolFragment();
        if (activity instanceof CollectionActivity) {
            ((CollectionActivity) activity).updateFileList();
        }
    }
}

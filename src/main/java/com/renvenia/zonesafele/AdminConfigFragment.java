/*
 * Lets an administrator choose an XML configuration file, preview the parameters parsed from it in
 * a list, and upload them to the device. The path returned by FileDialogActivity is parsed by
 * ZoneSafeConfigXmlParser, which calls readParameter for each parameter and parseFinished at the
 * end. Choosing a file disables the upload button until parseFinished enables it again.
 * uploadConfig sends one set-parameter request for each listed parameter and tells the hosting
 * activity, through OnProgressChangedListener, how many replies to expect. Each PARAMETER_RESPONSE
 * broadcast lowers that count, and a toast appears when it reaches zero.
 */
package com.renvenia.zonesafele;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AdminConfigFragment extends Fragment
        implements ZoneSafeConfigXmlParser.ZoneSafeXMLParserListener {

    private static final String TAG = AdminConfigFragment.class.getSimpleName();
    private Button mButtonSelectFile;
    private Button mButtonUploadConfig;
    private TextView mTextViewSelectedFile;
    private ZoneSafeApplication mZoneSafeApplication;
    private RecyclerView mRecyclerView;
    private ZoneSafeConfigParameterAdapter mZoneSafeConfigParameterAdapter;
    /**
     * Request code for the file chooser; onActivityResult handles only results that carry this
     * code.
     */
    private static final int REQUEST_SELECT_CONFIG_FILE = 1;
    private ZoneSafeConfigXmlParser mZoneSafeConfigXmlParser;
    private String mConfigFileName;
    private String mConfigFilePath;
    /**
     * The hosting activity, set in onAttach; it holds the count of outstanding requests that
     * uploadConfig raises and the receiver lowers.
     */
    private OnProgressChangedListener mListener;

    private final BroadcastReceiver mZoneSafeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch(action) {
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE":
                    // Each response lowers the count whatever parameter it answers; after an
                    // upload of 5 parameters, the fifth response brings the count to 0 and shows
                    // the completion toast.
                    mListener.decrementOutstandingRequests();
                    if(mListener.getOutstandingRequests() == 0) {
                        Toast.makeText(getActivity(), getResources().getString(
                                R.string.config_load_complete), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    // makeIntentFilters registers only the parameter-response action, so other
                    // actions only reach this log line if they match that filter.
                    Log.d(TAG, getResources().getString(R.string.received_action) + action);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mZoneSafeApplication = (ZoneSafeApplication)getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_admin_config, container, false);
        mTextViewSelectedFile = (TextView)v.findViewById(R.id.textViewSelectedFile);
        mButtonSelectFile = (Button)v.findViewById(R.id.buttonSelectConfig);
        mButtonUploadConfig = (Button)v.findViewById(R.id.buttonUpload);

        mZoneSafeConfigParameterAdapter = new ZoneSafeConfigParameterAdapter(getActivity());
        mRecyclerView = (RecyclerView)v.findViewById(R.id.config_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                LinearLayoutManager.VERTICAL));
        mRecyclerView.setAdapter(mZoneSafeConfigParameterAdapter);

        mButtonSelectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create a new Intent for the file chooser activity
                Intent fileIntent = new Intent(getActivity(), FileDialogActivity.class);
                // These extras restrict the chooser to selecting single files with the xml
                // extension, starting from external storage.
                fileIntent.putExtra("START_PATH",
                        Environment.getExternalStorageDirectory().getPath());
                fileIntent.putExtra("CAN_SELECT_DIR", false);
                fileIntent.putExtra("SELECTION_MODE", 1);
                fileIntent.putExtra("FORMAT_FILTER", new String[] { "xml" });

                // Launch the UI to choose an XML file that contains the configuration data
                startActivityForResult(fileIntent, REQUEST_SELECT_CONFIG_FILE);
            }
        });

        mButtonUploadConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadConfig();
            }
        });
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser, or a result carrying any other request code, shows the no-file
        // toast and leaves the current list unchanged.
        if (requestCode == REQUEST_SELECT_CONFIG_FILE && resultCode == Activity.RESULT_OK) {
            mConfigFilePath = data.getStringExtra("RESULT_PATH");
            mConfigFileName = data.getStringExtra("RESULT_NAME");
            mTextViewSelectedFile.setText(mConfigFileName);
            // Disabling upload and clearing the old list before parsing ensures parameters from a
            // previously chosen file cannot be uploaded with the new one.
            mButtonUploadConfig.setEnabled(false);
            mZoneSafeConfigParameterAdapter.clear();
            mZoneSafeConfigParameterAdapter.notifyDataSetChanged();
            previewConfig();
        } else {
            Toast.makeText(getActivity(), getResources().
                    getString(R.string.no_file_selcted), Toast.LENGTH_SHORT).show();
        }
    }

    private void previewConfig() {
        InputStream inputStream = null;
        // Any exception while opening or parsing shows a failure toast; parameters added before
        // the failure stay in the list, and the stream is closed in finally on every path.
        final File configFile = new File(mConfigFilePath);
        try {
            inputStream = new BufferedInputStream(new FileInputStream(configFile));
            mZoneSafeConfigXmlParser = new ZoneSafeConfigXmlParser(this);
            mZoneSafeConfigXmlParser.parse(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getResources().
                    getString(R.string.failed_to_parse_file), Toast.LENGTH_SHORT).show();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void uploadConfig() {
        // The expected count is added before any request goes out, so responses always lower an
        // already raised total; an empty list adds 0 and sends nothing.
        int count = mZoneSafeConfigParameterAdapter.getItemCount();
        mListener.incrementOutstandingRequests(count);
        for(int i = 0; i < count; i++) {
            ZoneSafeParameter param = mZoneSafeConfigParameterAdapter.getItem(i);
            mZoneSafeApplication.requestSetParameter(param.getParamId(), param.getParamData());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(mZoneSafeReceiver, makeIntentFilters());
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mZoneSafeReceiver);
    }

    public static IntentFilter makeIntentFilters() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE");
        return intentFilter;
    }

    @Override
    public void readParameter(ZoneSafeParameter zoneSafeParameter) {
        mZoneSafeConfigParameterAdapter.addParameter(zoneSafeParameter);
        // Notifies the list of one insertion at the last index, count minus one, so only the new
        // row is drawn.
        mZoneSafeConfigParameterAdapter.notifyItemInserted(
                mZoneSafeConfigParameterAdapter.getItemCount() - 1);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement OnProgressChangedListener; otherwise the cast error is
            // rethrown with the activity's name and an explanatory message.
            mListener = (OnProgressChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + getResources().
                    getString(R.string.error_cast_onprogresschangedlistener));
        }
    }

    @Override
    public void parseFinished() {
        // Upload is enabled only here, after the whole file has been read into the list.
        mButtonUploadConfig.setEnabled(true);
        Toast.makeText(getActivity(), getResources().
                getString(R.string.file_loaded), Toast.LENGTH_SHORT).show();
    }
}

package com.renvenia.zonesafele;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lets the user pick a file. It lists the folders of the current folder, to enter them, and the
 * files whose extension is in FORMAT_FILTER; "../" goes up one folder. Picking a file returns
 * RESULT_OK with RESULT_PATH (absolute path) and RESULT_NAME (file name); back cancels.
 * The callers pass CAN_SELECT_DIR false and SELECTION_MODE 1 (open an existing file), which is
 * the only way this dialog works: folders are entered, never returned.
 */
public class FileDialogActivity extends Activity {
    public static final String START_PATH = "START_PATH";
    public static final String FORMAT_FILTER = "FORMAT_FILTER";
    public static final String RESULT_PATH = "RESULT_PATH";
    public static final String RESULT_NAME = "RESULT_NAME";

    private static final String PARENT_FOLDER = "../";

    private TextView mTextViewPath;
    private ListView mListView;
    private String[] mFormatFilter;
    /**
     * The entries shown, parallel to the rows: the parent folder first when there is one, then
     * the folders, then the files.
     */
    private final ArrayList<File> mEntries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_dialog);
        // Back, or leaving without a pick, cancels.
        setResult(RESULT_CANCELED);

        mTextViewPath = (TextView) findViewById(R.id.file_dialog_path);
        mListView = (ListView) findViewById(R.id.file_dialog_list);

        Intent intent = getIntent();
        mFormatFilter = intent.getStringArrayExtra(FORMAT_FILTER);
        String startPath = intent.getStringExtra(START_PATH);
        // A start folder that does not exist gives way to its nearest existing parent.
        File start = new File(startPath != null ? startPath : "/").getAbsoluteFile();
        while (start.getParentFile() != null && !start.isDirectory()) {
            start = start.getParentFile();
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = mEntries.get(position);
                if (file.isDirectory()) {
                    showFolder(file);
                } else {
                    Intent result = new Intent();
                    result.putExtra(RESULT_PATH, file.getAbsolutePath());
                    result.putExtra(RESULT_NAME, file.getName());
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });

        showFolder(start);
    }

    private void showFolder(File folder) {
        mTextViewPath.setText(folder.getPath());

        ArrayList<File> folders = new ArrayList<>();
        ArrayList<File> files = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    folders.add(child);
                } else if (matchesFilter(child.getName())) {
                    files.add(child);
                }
            }
        }
        Comparator<File> byName = new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
        Collections.sort(folders, byName);
        Collections.sort(files, byName);

        mEntries.clear();
        ArrayList<String> rows = new ArrayList<>();
        File parent = folder.getParentFile();
        if (parent != null) {
            mEntries.add(parent);
            rows.add(PARENT_FOLDER);
        }
        for (File f : folders) {
            mEntries.add(f);
            rows.add(f.getName() + "/");
        }
        for (File f : files) {
            mEntries.add(f);
            rows.add(f.getName());
        }
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    /**
     * True when there is no filter or the name ends with one of its extensions, e.g. "a.XML"
     * matches {"xml"}.
     */
    private boolean matchesFilter(String name) {
        if (mFormatFilter == null) {
            return true;
        }
        String lower = name.toLowerCase();
        for (String ext : mFormatFilter) {
            if (lower.endsWith("." + ext.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}

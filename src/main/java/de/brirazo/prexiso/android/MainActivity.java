/*
 * Runs the sketch screen: one stored sketch is shown as a drawing layer with a text layer on top,
 * and the toolbar's up and down radios step through all sketches in order of creation. The id of
 * the sketch on screen is kept in the default shared preferences under "sketchId"; onCreate reads
 * it and reInitSketch writes it on every switch, so a later launch reopens the same sketch. Loader
 * 0 feeds the current sketch's text rows into texterView and must be restarted whenever the sketch
 * changes. Bluetooth service messages arrive through mHandler, which adds measurements and keeps
 * the Bluetooth button's pressed state in step with the connection.
 */
package de.brirazo.prexiso.android;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import de.brirazo.prexiso.android.bluetooth.BleDeviceActivity;
import de.brirazo.prexiso.android.bluetooth.DistoBluetoothService;
import de.brirazo.prexiso.android.bluetooth.DistoMeasurement;
import de.brirazo.prexiso.android.classes.JQuery;
import de.brirazo.prexiso.android.classes.SketchFunctions;
import de.brirazo.prexiso.android.database.Sketch;
import de.brirazo.prexiso.android.database.Text;
import de.brirazo.prexiso.android.undo.UndoAction;
import de.brirazo.prexiso.android.undo.UndoManager;
import de.brirazo.prexiso.android.undo.actions.UndoActionCreateText;
import de.brirazo.prexiso.android.undo.actions.UndoActionDeleteText;
import de.brirazo.prexiso.android.undo.actions.UndoActionDraw;
import de.brirazo.prexiso.android.views.DrawingView;
import de.brirazo.prexiso.android.views.TexterView;
import de.brirazo.prexiso.android.views.ToolPopup;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Handles the clicks of the toolbar buttons, the navigator radios and the tool popup items in one
 * onClick, and acts as the callbacks for the text loader.
 */
public class MainActivity extends ActionBarActivity
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Request code for the camera capture; onActivityResult also handles 2 for the device picker
     * and 3 for the Bluetooth enable prompt, both started in bluetoothClicked.
     */
    private static final int REQUEST_CODE_CAMERA = 1337;
    /**
     * Sketch on screen; nextOrPrevSketch replaces it, reInitSketch passes it to both views, and
     * its _id scopes the text loader and the background photo path.
     */
    private Sketch sketch;
    private DrawingView drawingView;
    private TexterView texterView;
    private ToolPopup toolPopup;
    private JQuery aq;
    private boolean firstTry = true;
    /**
     * Set when the device picker returns OK and cleared by message 4 or 10; only while it is set
     * does message 10 reopen the picker.
     */
    private boolean isConnecting;
    private TextView titleText;
    /**
     * Zero-based position of the sketch among all sketches; the title shows it plus one, and at 0
     * the down radio is disabled.
     */
    private int currentIndex;
    private RadioButton upRadio;
    private RadioButton downRadio;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        toolbar.setTitle(null);
        toolbar.inflateMenu(R.menu.main);
        // Sends toolbar menu clicks through onOptionsItemSelected, so they are handled the same
        // way as options menu items.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return onOptionsItemSelected(menuItem);
            }
        });

        aq = new JQuery(this);
        aq.id(R.id.btnBluetooth).clicked(this);
        aq.id(R.id.btnTool).clicked(this);
        aq.id(R.id.btnDelete).clicked(this);
        aq.id(R.id.btnUndo).clicked(this);

        // -1 means no sketch has been stored yet; a new sketch record is then created and its id
        // saved so the next launch opens it.
        int currentId = PreferenceManager.getDefaultSharedPreferences(this).getInt("sketchId", -1);
        if (currentId == -1) {
            sketch = new Sketch();
            sketch.addRecord(this);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("sketchId", sketch._id).apply();
        } else {
            // Loads the stored sketch row by id; moveToFirst places the cursor on the single
            // matching row before the Sketch is built from it.
            Cursor cursor = getContentResolver().query(Sketch.CONTENT_URI, null, "_id = " + currentId,
                    null, null);
            cursor.moveToFirst();
            sketch = new Sketch(cursor);
            cursor.close();
        }
        // Derives the position from the stored sketch so the navigator title and the down radio
        // match the sketch that was reopened.
        currentIndex = SketchFunctions.getCurrentIndex(this, sketch);

        initNavigator();

        drawingView = (DrawingView) aq.id(R.id.drawingView).getView();
        texterView = (TexterView) aq.id(R.id.texterView).getView();
        texterView.setSketch(sketch);
        drawingView.setSketch(sketch);
        // A touch down on the text layer closes an open tool popup; returning false leaves the
        // event unconsumed, so the text view still handles it.
        texterView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && toolPopup != null) {
                    toolPopup.dismiss();
                    toolPopup = null;
                }
                return false;
            }
        });
        // The service is shared through getInstance; it gets the application context, then
        // mHandler as its message target, before reconnecting, so messages from the reconnect
        // reach this activity.
        DistoBluetoothService.getInstance().setupInitial(getApplicationContext());
        DistoBluetoothService.getInstance().setup(mHandler);
        DistoBluetoothService.getInstance().connectToConnectedDevices();
        // Loader id 0 is the text loader; onCreateLoader filters it by the current sketch id.
        getLoaderManager().initLoader(0, null, this);

        try {
            // The seen flag's key includes versionName, so the tutorial shows once per installed
            // version and again after a version change.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("tutorialSeen_" + version, false)) {
                startActivity(new Intent(getApplicationContext(), Tutorial.class));
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("tutorialSeen_" + version, true).apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            JQuery.e(e);
        }
    }

    private void initNavigator() {
        // upRadio is null only on the first call; the segmented control is then inflated once into
        // the toolbar at index 0, and later calls only refresh the radios and title.
        if (upRadio == null) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
            View v = getLayoutInflater().inflate(R.layout.actionbar_segmentedcontrol, null);
            toolbar.addView(v, 0);
            SegmentedGroup group = (SegmentedGroup) v.findViewById(R.id.segmented2);
            group.setTintColor(getResources().getColor(R.color.colorPrimary));
            titleText = (TextView) v.findViewById(R.id.title);
            upRadio = (RadioButton) v.findViewById(R.id.buttonUp);
            downRadio = (RadioButton) v.findViewById(R.id.buttonDown);
            upRadio.setTypeface(null, Typeface.BOLD);
            downRadio.setTypeface(null, Typeface.BOLD);
            upRadio.setOnClickListener(this);
            downRadio.setOnClickListener(this);
        }
        // Both radios are unchecked each time so they act as plain buttons rather than a held
        // selection.
        upRadio.setChecked(false);
        downRadio.setChecked(false);
        if (currentIndex != 0) {
            downRadio.setTextColor(getResources().getColor(R.color.colorPrimary));
            downRadio.setEnabled(true);
        } else {
            downRadio.setTextColor(Color.GRAY);
            downRadio.setEnabled(false);
        }
        // Counts all sketches to build the title; Math.min keeps the shown position within the
        // count, e.g. currentIndex 3 with 3 sketches shows "Project 3/3" while the add-project
        // dialog is still open.
        Cursor cursor = getContentResolver().query(Sketch.CONTENT_URI, null, null, null, "created ASC");
        int count = cursor.getCount();
        cursor.close();
        titleText.setText(String.format("Project %d/%d", Math.min(count, currentIndex + 1), count));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posts the background load to run 300 ms later on the main thread; it runs only when the
        // sketch has a stored picture URL.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (sketch.bmpUrl != null) {
                    SketchFunctions.loadPicture(MainActivity.this, Uri.parse(sketch.bmpUrl), drawingView, sketch);
                }
            }
        }, 300);
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // Registers mHandler again and reconnects on each resume, clears the service's
        // force-stopped flag and syncs the Bluetooth button with the current state.
        DistoBluetoothService.getInstance().setup(mHandler);
        DistoBluetoothService.getInstance().connectToConnectedDevices();
        DistoBluetoothService.getInstance().setForceStopped(false);
        checkBluetoothState();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The camera wrote to the path createPhoto built from the same sketch id, so the photo is
        // read back from there, compressed, stored for the sketch and loaded into the drawing view
        // from sketch.bmpUrl.
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
            String path = Environment.getExternalStorageDirectory() + File.separator + "Prexiso" + File.separator + sketch._id + "_background.jpg";
            File f = new File(path);
            SketchFunctions.compressPicture(f);
            SketchFunctions.insertPicture(this, sketch, Uri.fromFile(f));
            SketchFunctions.loadPicture(this, Uri.parse(sketch.bmpUrl), drawingView, sketch);
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            bluetoothClicked();
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            isConnecting = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // The connected state lights the Bluetooth button; this is the same check as in
        // checkBluetoothState.
        if (DistoBluetoothService.getInstance() != null && DistoBluetoothService.getInstance().getState() == DistoBluetoothService.STATE_CONNECTED) {
            aq.id(R.id.btnBluetooth).getView().setPressed(true);
        } else {
            aq.id(R.id.btnBluetooth).getView().setPressed(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the items handled here; other items get the result of the superclass.
        boolean b = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                drawingView.handleBackPressed(this);
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, Preferences.class));
                break;
            case R.id.action_share_mail:
                try {
                    shareViaMail();
                } catch (IOException e) {
                    // A failure while writing the share image is only logged, and no mail intent
                    // is started.
                    JQuery.e(e);
                }
                break;
            case R.id.action_share_gallery:
                shareViaGallery();
                break;
            default:
                b = super.onOptionsItemSelected(item);
                break;
        }
        return b;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A thumbnail is created each time the activity pauses.
        drawingView.createThumbnail();
    }

    @Override
    public void onBackPressed() {
        // With the tool popup open, back only closes it; otherwise the drawing view handles back
        // and the activity finishes.
        if (toolPopup != null && toolPopup.isShowing()) {
            toolPopup.dismiss();
        } else {
            drawingView.handleBackPressed(this);
            finish();
        }
    }

    private void shareViaMail() throws IOException {
        // Builds a bitmap the size of the text layer and draws the drawing layer first and the
        // text layer second, so the text sits on top in the shared image.
        Bitmap bmp = Bitmap.createBitmap(texterView.getWidth(), texterView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawingView.draw(canvas);
        texterView.draw(canvas);
        // Writes the image as JPEG at quality 90 to the sketch's image file and makes it
        // world-readable so the receiving app can open the file URI.
        FileOutputStream fOut = new FileOutputStream(sketch.getImage(this));
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
        fOut.flush();
        fOut.close();
        sketch.getImage(this).setReadable(true, false);
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(sketch.getImage(this)));
        startActivity(emailIntent);
    }

    private void shareViaGallery() {
        // Composes the same two layers as shareViaMail, then inserts the bitmap into the
        // MediaStore with the sketch name as title and description and opens the returned URI for
        // viewing.
        Bitmap bmp = Bitmap.createBitmap(texterView.getWidth(), texterView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawingView.draw(canvas);
        texterView.draw(canvas);
        String url = MediaStore.Images.Media.insertImage(getContentResolver(), bmp, sketch.name, sketch.name);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "image/*");
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Up and down share one handler that saves the thumbnail before switching;
            // initNavigator runs again here so the title updates even while the add-project dialog
            // is still pending.
            case R.id.buttonUp:
            case R.id.buttonDown:
                nextOrPrevSketch(v.getId(), true);
                initNavigator();
                break;
            case R.id.btnTool:
                if (toolPopup != null && toolPopup.isShowing()) {
                    toolPopup.dismiss();
                } else {
                    showToolPopup(v);
                }
                break;
            case R.id.btnUndo:
                // Takes the most recent recorded action; only a draw action needs drawingView.undo
                // here.
                UndoAction undo = UndoManager.undo();
                JQuery.e("UNDOACTION: " + undo);
                if (undo instanceof UndoActionDraw) {
                    drawingView.undo();
                }
                break;
            case R.id.btnBluetooth:
                bluetoothClicked();
                break;
            case R.id.btnDelete:
                buttonClear();
                break;
            // Text and photo are items of the tool popup, whose clicks are routed here by
            // showToolPopup.
            case R.id.textText:
                createText();
                toolPopup.dismiss();
                break;
            case R.id.textPhoto:
                createPhoto();
                toolPopup.dismiss();
                break;
        }
    }

    private void buttonClear() {
        // With a text selected, only that text is deleted, and the undo action is recorded before
        // its record is deleted.
        if (texterView.getActiveText() != null) {
            UndoManager.add(new UndoActionDeleteText(this, sketch._id, texterView.getActiveText()));
            texterView.getActiveText().deleteRecord(this);
        } else {
            // With no text selected, the whole sketch is deleted after confirmation.
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.really_delete))
                    .positiveText(android.R.string.yes)
                    .negativeText(android.R.string.no)
                    .callback(new MaterialDialog.SimpleCallback() {
                        @Override
                        public void onPositive(MaterialDialog materialDialog) {
                            sketch.deleteRecord(MainActivity.this);
                            // Steps down without saving a thumbnail, since the sketch was just
                            // deleted; at index 0 this reloads index 0, or creates a new empty
                            // sketch when none is left.
                            nextOrPrevSketch(R.id.buttonDown, false);
                            initNavigator();
                        }
                    })
                    .build()
                    .show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        JQuery.e("BLUETOOTH STOP BECAUSE ONDESTROY!!!!");
        // The shared Bluetooth service is stopped when this activity is destroyed.
        DistoBluetoothService.getInstance().stop();
    }

    public void nextOrPrevSketch(int vId, boolean saveThumb) {
        // Only user navigation saves the current sketch through handleBackPressed; the switch
        // after a delete passes false.
        if (saveThumb) {
            drawingView.handleBackPressed(this);
        }
        JQuery.e("currentIndex before: " + currentIndex);
        if (vId == R.id.buttonDown) {
            // Down never goes below 0; if no sketch exists at the new index, a new record is
            // created so the screen always has a sketch.
            currentIndex = Math.max(currentIndex - 1, 0);
            sketch = SketchFunctions.getCurrentSketch(this, currentIndex);
            if (sketch == null) {
                sketch = new Sketch();
                sketch.addRecord(this);
            }
            reInitSketch();
        } else if (vId == R.id.buttonUp) {
            // Up first moves past the current sketch; e.g. with 3 sketches at index 2 the index
            // becomes 3, no sketch is found and the user is asked whether to add one.
            currentIndex++;
            sketch = SketchFunctions.getCurrentSketch(this, currentIndex);
            if (sketch == null) {
                MaterialDialog dialog = new MaterialDialog.Builder(this)
                        .title("Do you want to add another project?")
                        .positiveText(android.R.string.yes)
                        .negativeText(android.R.string.no)
                        .callback(new MaterialDialog.Callback() {
                            @Override
                            public void onPositive(MaterialDialog materialDialog) {
                                sketch = new Sketch();
                                sketch.addRecord(MainActivity.this);
                                reInitSketch();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                // Declining undoes the increment and reloads the previous sketch,
                                // leaving the views unchanged.
                                currentIndex--;
                                sketch = SketchFunctions.getCurrentSketch(MainActivity.this, currentIndex);
                                initNavigator();
                            }
                        })
                        .build();
                // Back or a tap outside cancels the dialog, which answers no in the same way.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        currentIndex--;
                        sketch = SketchFunctions.getCurrentSketch(MainActivity.this, currentIndex);
                        initNavigator();
                    }
                });
                dialog.show();
            } else {
                reInitSketch();
            }
        }
    }

    private void reInitSketch() {
        JQuery.d("CURRENT SKETCH ID: " + sketch._id);
        // Both views get the new sketch, and the loader is restarted because onCreateLoader reads
        // sketch._id only when the loader is created.
        texterView.setSketch(sketch);
        drawingView.setSketch(sketch);
        getLoaderManager().restartLoader(0, null, this);
        drawingView.invalidate();
        texterView.invalidate();

        if (sketch.bmpUrl != null) {
            JQuery.i("ATTEMPTING TO LOAD " + sketch.bmpUrl + " OF ID: " + sketch._id);
            SketchFunctions.loadPicture(MainActivity.this, Uri.parse(sketch.bmpUrl), drawingView, sketch);
        }

        // Saves the new id so onCreate reopens this sketch on the next launch.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("sketchId", sketch._id).apply();

        initNavigator();
    }

    private void bluetoothClicked() {
        BluetoothAdapter mBluetoothAdapter = DistoBluetoothService.getInstance().getBluetoothAdapter();
        // With no adapter or an enabled one, the device picker opens with request 2; otherwise the
        // enable prompt opens with request 3, and its OK result calls this method again.
        if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled()) {
            Intent serverIntent = new Intent(getBaseContext(), BleDeviceActivity.class);
            startActivityForResult(serverIntent, 2);
        } else {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 3);
        }
    }

    private void checkBluetoothState() {
        // The Bluetooth button appears pressed only while the service reports the connected state.
        if (DistoBluetoothService.getInstance() != null && DistoBluetoothService.getInstance().getState() == DistoBluetoothService.STATE_CONNECTED) {
            aq.id(R.id.btnBluetooth).getView().setPressed(true);
        } else {
            aq.id(R.id.btnBluetooth).getView().setPressed(false);
        }
    }

    private void createText() {
        // Multi-line input of three lines, with text starting at the top.
        final EditText textView = new EditText(MainActivity.this);
        textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        textView.setMinLines(3);
        textView.setGravity(Gravity.TOP);
        textView.setLines(3);
        new AlertDialog.Builder(this).setView(textView)
                .setTitle("Enter text")
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String text = textView.getText().toString();
                        // Blank or whitespace-only input is ignored and nothing is stored.
                        if (text.trim().length() == 0) return;
                        Text input = new Text();
                        // A new text is placed at the centre of the text layer, e.g. 540,800 for a
                        // 1080 by 1600 view, saved, recorded for undo, and then checked against
                        // other texts for overlap.
                        input.positionX = MainActivity.this.texterView.getWidth() / 2;
                        input.positionY = MainActivity.this.texterView.getHeight() / 2;
                        input.text = text;
                        input.sketchId = sketch._id;
                        input.addRecord(MainActivity.this);
                        UndoManager.add(new UndoActionCreateText(MainActivity.this, sketch._id, input));
                        texterView.handleTextCollision();
                    }
                })
                .show();
    }

    private void createPhoto() {
        // The path is keyed by sketch id, so onActivityResult finds the same file after the camera
        // returns.
        final String path = Environment.getExternalStorageDirectory() + File.separator + "Prexiso" + File.separator + sketch._id + "_background.jpg";
        JQuery.d("create path: " + path);
        File f = new File(path);
        try {
            // Creates the folder and an empty file before the camera starts; if this throws, the
            // error is logged and the camera is not started.
            if (!f.exists()) {
                f.getParentFile().mkdirs();
                f.createNewFile();
            }
        } catch (IOException e) {
            JQuery.e(e);
            return;
        }
        Uri fileUri = Uri.fromFile(f);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    private void showToolPopup(View anchor) {
        // A new popup is built on each open and shown 10 pixels below the anchor; its item clicks
        // come back to onClick.
        View v = LayoutInflater.from(this).inflate(R.layout.popup_tool, null);
        toolPopup = new ToolPopup(v, drawingView);
        toolPopup.setOnClickedListener(this);
        toolPopup.showAsDropDown(anchor, 0, 10);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the text rows whose sketchId equals the current sketch id.
        return new CursorLoader(this, Text.CONTENT_URI, null, "sketchId=" + sketch._id, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Hands each loaded cursor to the text layer.
        texterView.addData(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Runs on the main thread, so toasts and view changes are safe here; the service posts
     * messages distinguished by what and, for state changes, arg1.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    JQuery.e("MESSAGE_STATE_CHANGE: " + msg.arg1);
                    // Both branches refresh the Bluetooth button in the same way.
                    switch (msg.arg1) {
                        case DistoBluetoothService.STATE_CONNECTED:
                            checkBluetoothState();
                            break;
                        case DistoBluetoothService.STATE_NONE:
                        case 1:
                            checkBluetoothState();
                            break;
                    }
                    break;
                case 4:
                    // save the connected device's name
                    isConnecting = false;
                    setProgressBarIndeterminateVisibility(false);
                    // Falls back to "Device" when the message carries no device name.
                    String mConnectedDeviceName = msg.getData().getString("device_name") != null ? msg.getData().getString("device_name") : "Device";
                    Toast.makeText(getApplicationContext(), getString(R.string.bluetooth_conntected_to) + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    checkBluetoothState();
                    break;
                case 7:
                    Toast.makeText(getApplicationContext(), "DISTO ERROR", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    Toast.makeText(getApplicationContext(), "BLUETOOTH ERROR", Toast.LENGTH_SHORT).show();
                    break;
                case 8:
                    Toast.makeText(getApplicationContext(), "KEYBOARD ERROR", Toast.LENGTH_SHORT).show();
                    break;
                case 9:
                    DistoMeasurement measure = (DistoMeasurement) msg.obj;
                    // A measurement is added only when its distance or its angle is non-empty.
                    if (measure != null && (!measure.m_Distance.equals("") || !measure.m_Angle.equals(""))) {
                        texterView.addMeasure(measure, sketch);
                    }
                    break;
                case 10:
                    JQuery.d("UNABLE TO CONNECT: " + firstTry);
                    // The picker reopens only when this failure follows a device choice; the
                    // button state is refreshed in every case.
                    if (isConnecting) {
                        isConnecting = false;
                        Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                        Intent serverIntent = new Intent(getBaseContext(), BleDeviceActivity.class);
                        startActivityForResult(serverIntent, 2);
                    }
                    checkBluetoothState();
                    break;
            }
        }
    };

}

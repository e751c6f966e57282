package com.melrono.browser;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class BofWebChromeClient extends WebChromeClient
{
    MainActivity mainActivity;
    AlertDialog dlgJS = null;

    Drawable currentIcon = null;

    BofWebChromeClient (MainActivity ma)
    {
        mainActivity = ma;
    }

    // Hidden WebChromeClient callback, not part of the public API, so no @Override
    protected void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        mainActivity.mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        mainActivity.startActivityForResult( Intent.createChooser( i, "File Browser" ), mainActivity.FILECHOOSER_RESULTCODE );
    }

    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
    {
        if (MainActivity.uploadMessage != null) {
            MainActivity.uploadMessage.onReceiveValue(null);
            MainActivity.uploadMessage = null;
        }

        mainActivity.uploadMessage = filePathCallback;

        if (Build.VERSION.SDK_INT >= 21)
        {
            try
            {
                Intent intent = fileChooserParams.createIntent();
                mainActivity.startActivityForResult(intent, mainActivity.FILECHOOSER_RESULTCODE_NEW);
            } catch (ActivityNotFoundException e)
            {
                mainActivity.uploadMessage = null;
                Toast.makeText(mainActivity.getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        return true;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
    {
        mainActivity.mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        mainActivity.startActivityForResult(Intent.createChooser(i, "File Browser"), mainActivity.FILECHOOSER_RESULTCODE);
    }


    protected void openFileChooser(ValueCallback<Uri> uploadMsg)
    {
        mainActivity.mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        mainActivity.startActivityForResult( Intent.createChooser( i, "File Chooser" ), mainActivity.FILECHOOSER_RESULTCODE );

    }


    @Override
    public boolean onConsoleMessage(ConsoleMessage cmsg)
    {
        Log.i("Bof", cmsg.message());
        return true;
    }

    /**
     * Tell the client to display a javascript alert dialog.  If the client
     * returns true, WebView will assume that the client will handle the
     * dialog.  If the client returns false, it will continue execution.
     * @param view The WebView that initiated the callback.
     * @param url The url of the page requesting the dialog.
     * @param message Message to be displayed in the window.
     * @param result A JsResult to confirm that the user hit enter.
     * @return boolean Whether the client will handle the alert dialog.
     */
    @Override
    public boolean onJsAlert(WebView view, final String url, final String message, final JsResult result)
    {
        if (mainActivity.isJsDialogBlocked(url))
        {
            result.cancel();
            return true;
        }

        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(mainActivity.LAYOUT_INFLATER_SERVICE);
        final View dv = inflater.inflate(R.layout.dlg_confirm, null);
        TextView tv = dv.findViewById(R.id.title);
        tv.setText(url);
        ImageView iv = dv.findViewById(R.id.icon);
        iv.setImageDrawable(currentIcon);
        tv = dv.findViewById(R.id.message);
        tv.setText(message);
        View bt = dv.findViewById(R.id.ButtonCancel);
        bt.setVisibility(View.GONE);
        final CheckBox checkblock = dv.findViewById(R.id.checkblock);
        checkblock.setVisibility(View.VISIBLE);

        bt = dv.findViewById(R.id.ButtonOk);

        bt.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.d("onJsAlert","OK");
                if (checkblock.isChecked())
                    mainActivity.blockJsDialog(url);
                result.cancel();
                dlgJS.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setView(dv);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                Log.d("onJsAlert","Cancel");
                result.confirm();

            }
        });
        builder.setCancelable(false);
        dlgJS = builder.create();
        dlgJS.show();

        // the dialog can be cancelled only after a short delay
        view.postDelayed(new Runnable()
        {
            public void run()
            {
                dlgJS.setCancelable(true);
            }
        }, 2000L);

        return true;
    }

    /**
     * Tell the client to display a confirm dialog to the user.  If the client
     * returns true, WebView will assume that the client will handle the
     * confirm dialog and call the appropriate JsResult method.  If the
     * client returns false, a default value of false will be returned to
     * javascript. The default behavior is to return false.
     * @param view The WebView that initiated the callback.
     * @param url The url of the page requesting the dialog.
     * @param message Message to be displayed in the window.
     * @param result A JsResult used to send the user's response to
     *               javascript.
     * @return boolean Whether the client will handle the confirm dialog.
     */
    @Override
    public boolean onJsConfirm(WebView view, final String url, final String message, final JsResult result)
    {
        if (mainActivity.isJsDialogBlocked(url))
        {
            result.cancel();
            return true;
        }

        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(mainActivity.LAYOUT_INFLATER_SERVICE);
        final View dv = inflater.inflate(R.layout.dlg_confirm, null);
        TextView tv = dv.findViewById(R.id.title);
        tv.setText(url);
        ImageView iv = dv.findViewById(R.id.icon);
        iv.setImageDrawable(currentIcon);
        tv = dv.findViewById(R.id.message);
        tv.setText(message);
        final CheckBox checkblock = dv.findViewById(R.id.checkblock);
        checkblock.setVisibility(View.VISIBLE);
        View bt = dv.findViewById(R.id.ButtonOk);

        bt.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.d("onJsAlert","OK");
                if (checkblock.isChecked())
                    mainActivity.blockJsDialog(url);
                result.confirm();
                dlgJS.dismiss();
            }
        });
        bt = dv.findViewById(R.id.ButtonCancel);
        bt.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.d("onJsAlert","OK");
                if (checkblock.isChecked())
                    mainActivity.blockJsDialog(url);
                result.cancel();
                dlgJS.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setView(dv);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                Log.d("onJsAlert","Cancel");
                result.cancel();

            }
        });
        builder.setCancelable(false);
        dlgJS = builder.create();
        dlgJS.show();

        // the dialog can be cancelled only after a short delay
        view.postDelayed(new Runnable()
        {
            public void run()
            {
                dlgJS.setCancelable(true);
            }
        }, 2000L);

        return true;
    }

    /**
     * Tell the client to display a prompt dialog to the user.  If the client
     * returns true, WebView will assume that the client will handle the
     * prompt dialog and call the appropriate JsPromptResult method.  If the
     * client returns false, a default value of false will be returned to to
     * javascript. The default behavior is to return false.
     * @param view The WebView that initiated the callback.
     * @param url The url of the page requesting the dialog.
     * @param message Message to be displayed in the window.
     * @param defaultValue The default value displayed in the prompt dialog.
     * @param result A JsPromptResult used to send the user's reponse to
     *               javascript.
     * @return boolean Whether the client will handle the prompt dialog.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
    {
        if (mainActivity.isJsDialogBlocked(url))
        {
            result.cancel();
            return true;
        }
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public void onReceivedTitle(WebView view, String title)
    {
        mainActivity.setPageTitle(title);
        super.onReceivedTitle(view, title);

        currentIcon = mainActivity.getResources().getDrawable(R.drawable.bof);
        ActionBar ab = mainActivity.getActionBar();
        ab.setIcon(currentIcon);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon)
    {
        super.onReceivedIcon(view, icon);

        if (!view.getUrl().startsWith("http") || (icon == null))
        {
            currentIcon = mainActivity.getResources().getDrawable(R.drawable.bof);
        }
        else
        {
            if (icon.getWidth() < 48)
            {
                icon = Bitmap.createScaledBitmap(icon,48,48,true);
            }

            // non-https pages get an open padlock drawn over the icon
            if (!view.getUrl().startsWith("https"))
            {
                Canvas cv = new Canvas(icon);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLACK);
                paint.setAlpha(180);
                cv.drawRect(0, 0, 34, 34, paint);
                paint.setColor(Color.WHITE);
                cv.drawRect(14, 16, 30, 30, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4);
                paint.setStrokeCap(Paint.Cap.ROUND);
                Path path = new Path();
                path.moveTo(16,16);
                path.cubicTo(16,2,2,2,2,16);
                cv.drawPath(path, paint);
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth(3);
                cv.drawLine(22,20,22,26,paint);
            }
            currentIcon = new BitmapDrawable(mainActivity.getResources(), icon);
        }
        ActionBar ab = mainActivity.getActionBar();
        ab.setIcon(currentIcon);

    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean userGesture, Message resultMsg)
    {
        return false;
    }

}

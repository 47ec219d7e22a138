/*
 * Keeps a ticket as its raw JSON string plus the parsed JSONObject, persisted under the app
 * preference "ticket". parse builds one from a string and restore from the stored preference; both
 * give null when the JSON fails to parse. save writes the raw string back. Field getters use
 * optString, and encodeBarcode renders the "barcode" field as a Base64 PNG QR code.
 */
package de.teldatix.android.eyeguidecf.ticket;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import com.google.zxing.WriterException;
import com.google.zxing.client.android.encode.QRCodeEncoder;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Ticket {

    private String json;
    private JSONObject jsonObject;

    /**
     * Private so instances come only from parse or restore, which call load before handing them
     * out; the getters rely on jsonObject being set.
     */
    private Ticket() {}

    public static Ticket parse(String jsonString) {
        Ticket ticket = new Ticket();
        try {
            ticket.load(jsonString);
        } catch (JSONException ex) {
            AppLogger.logException(ex);
            // load has already stored json before the parser threw, so the instance is dropped
            // instead of being returned half set.
            ticket = null;
        }
        return ticket;
    }

    private void load(String jsonString) throws JSONException {
        this.json = jsonString;
        jsonObject = new JSONObject(jsonString);
    }

    public static void clear() {
        EyeGuideCFApp.getInstance().removePref("ticket");
    }

    /**
     * Only checks that a value is stored; that value may still fail to parse, in which case
     * restore returns null.
     */
    public static boolean exists() {
        String jsonString = EyeGuideCFApp.getInstance().getPrefString("ticket");
        return (jsonString != null);
    }

    public static Ticket restore() {
        String jsonString = EyeGuideCFApp.getInstance().getPrefString("ticket");
        if (jsonString != null) {
            Ticket ticket = new Ticket();
            try {
                ticket.load(jsonString);
                return ticket;
            } catch (JSONException ex) {
                AppLogger.logException(ex);
            }
        }
        return null;
    }

    public String getTicketHeader() {
        return jsonObject.optString("ticketHeader");
    }

    public void save() {
        EyeGuideCFApp.getInstance().putPrefString("ticket", json);
    }

    /**
     * Returns null if QR encoding or closing the stream fails; width is passed to QRCodeEncoder as
     * its dimension.
     */
    public String encodeBarcode(int width) {
        String text = jsonObject.optString("barcode");
        try {
            // The intent is only a parameter holder read by QRCodeEncoder; nothing here starts it.
            Intent intent = new Intent();
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.setAction("com.google.zxing.client.android.ENCODE");
            intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
            intent.putExtra("ENCODE_DATA", text);

            QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(
                    EyeGuideCFApp.getInstance().getApplicationContext(),
                    intent, width, false);
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] bitmapBytes = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();

            return Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
        } catch (WriterException ex) {
            AppLogger.logException(ex);
        } catch (IOException ex) {
            AppLogger.logException(ex);
        }
        return null;
    }

    public String getBarcodeDisplayString() {
        return jsonObject.optString("barcodeDisplayString");
    }

    public String getNote() {
        return "";
    }
}

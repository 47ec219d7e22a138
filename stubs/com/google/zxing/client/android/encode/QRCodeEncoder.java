// Stand-in for the ZXing Android client's QRCodeEncoder (not served as a library); encodes with zxing core.
package com.google.zxing.client.android.encode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.property.StructuredName;

/**
 * Turns an ENCODE intent (ENCODE_TYPE TEXT_TYPE with a String, or CONTACT_TYPE with a Bundle of
 * FIRST_NAME_KEY, LAST_NAME_KEY, company, job_title, phone, email, URL_KEY) into QR code contents
 * (a vCard, or a MECARD when useVCard is false) and a square bitmap of the given size.
 */
public final class QRCodeEncoder {
    private final int dimension;
    private final String contents;

    public QRCodeEncoder(Context context, Intent intent, int dimension, boolean useVCard) {
        this.dimension = dimension;
        if ("CONTACT_TYPE".equals(intent.getStringExtra("ENCODE_TYPE"))) {
            Bundle data = intent.getBundleExtra("ENCODE_DATA");
            contents = useVCard ? vCard(data) : meCard(data);
        } else {
            // Any other ENCODE_TYPE is taken as plain text here, whereas the ZXing client turns
            // EMAIL_TYPE, PHONE_TYPE, SMS_TYPE and LOCATION_TYPE data into mailto:, tel:, sms: and
            // geo: contents.
            contents = intent.getStringExtra("ENCODE_DATA");
        }
    }

    private static String vCard(Bundle data) {
        VCard card = new VCard();
        StructuredName name = new StructuredName();
        name.setGiven(data.getString("FIRST_NAME_KEY"));
        name.setFamily(data.getString("LAST_NAME_KEY"));
        card.setStructuredName(name);
        card.setFormattedName(fullName(data));
        if (data.getString("company") != null) {
            card.setOrganization(data.getString("company"));
        }
        if (data.getString("job_title") != null) {
            card.addTitle(data.getString("job_title"));
        }
        if (data.getString("phone") != null) {
            card.addTelephoneNumber(data.getString("phone"));
        }
        if (data.getString("email") != null) {
            card.addEmail(data.getString("email"));
        }
        if (data.getString("URL_KEY") != null) {
            card.addUrl(data.getString("URL_KEY"));
        }
        return Ezvcard.write(card).version(VCardVersion.V3_0).prodId(false).go().trim();
    }

    private static String meCard(Bundle data) {
        StringBuilder sb = new StringBuilder("MECARD:N:").append(escape(fullName(data))).append(';');
        String[][] fields = {{"ORG", "company"}, {"TEL", "phone"}, {"EMAIL", "email"}, {"URL", "URL_KEY"}};
        for (String[] field : fields) {
            if (data.getString(field[1]) != null) {
                sb.append(field[0]).append(':').append(escape(data.getString(field[1]))).append(';');
            }
        }
        return sb.append(';').toString();
    }

    private static String fullName(Bundle data) {
        String first = data.getString("FIRST_NAME_KEY", ""), last = data.getString("LAST_NAME_KEY", "");
        return (first + " " + last).trim();
    }

    private static String escape(String value) {
        return value.replaceAll("([\\\\;,:])", "\\\\$1");
    }

    /** The text that the code holds. */
    public String getContents() {
        return contents;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        // Null or empty contents throw WriterException here, where the ZXing client returns null
        // for both.
        if (contents == null || contents.isEmpty()) {
            throw new WriterException("nothing to encode");
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // The margin is one module wide here, whereas the ZXing client sets no margin hint and
        // gets the QR writer's default quiet zone of four modules.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, dimension, dimension, hints);
        int width = matrix.getWidth(), height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}

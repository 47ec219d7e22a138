package de.teldatix.android.eyeguidecf.views.handlers;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import de.teldatix.android.eyeguidecf.util.FileIntents;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageClickListener implements AdapterView.OnItemClickListener{

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Other views, and tags that are null or not a String, fall through and nothing happens.
        if(view instanceof ImageView){
            ImageView imageView = (ImageView) view;
            if(imageView.getTag() instanceof String){
                Intent intent;
                try {
                    String path = (String) imageView.getTag();
                    File file = new File(path);

                    intent = new Intent(Intent.ACTION_VIEW);
                    
                    FileIntents.setFileData(intent, imageView.getContext(), "image/*", 
                            file, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    imageView.getContext().startActivity(intent);

                } catch (Exception ex) {
                    // Any failure while building or starting the intent, such as no app able to
                    // show images, is only logged.
                    Logger.getLogger(ImageClickListener.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
}

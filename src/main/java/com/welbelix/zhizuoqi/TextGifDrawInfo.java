/*
 * Describes how one caption is drawn on a text GIF: font, colors, stroke, angle, target rectangle
 * and frame range, all read from a string map. renderTextFor() posts these settings with the
 * caption text to a remote rendering service and returns the image bytes it sends back.
 * TextGifInfo decodes that image and pastes it onto the frames.
 */
package com.welbelix.zhizuoqi;

import android.graphics.Rect;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TextGifDrawInfo {
    public String strFontName;
    public String strFontSize;
    public String textColor;
    public String strokeColor;
    public String strStrokeWidth;
    public String rotateAngle;
    public Rect textArea;
    public int startFrame;
    public int endFrame;
    public boolean needInput;
    public String strInputHint;
    public String strDefaultInput;

    /**
     * Every value is read as a String and numbers are parsed from it, so a non-numeric frame or
     * area entry throws NumberFormatException out of the constructor.
     */
    public TextGifDrawInfo(final Map<String, ?> dic) {
        if(dic.containsKey("input_hint"))
            strInputHint = (String)dic.get("input_hint");

        if(dic.containsKey("input_default"))
            strDefaultInput = (String)dic.get("input_default");

        // Only the text "true", in any letter case, turns input on.
        needInput = false;
        if(dic.containsKey("input_need")) {
            String strNeedInput = (String) dic.get("input_need");
            if(strNeedInput.equalsIgnoreCase("true"))
                needInput = true;
        }

        if(dic.containsKey("font_name"))
            strFontName = (String)dic.get("font_name");

        if(dic.containsKey("font_size"))
            strFontSize = (String)dic.get("font_size");

        if(dic.containsKey("text_color"))
            textColor = (String)dic.get("text_color");

        // Defaults to a black stroke, so in practice stroke_width alone decides whether stroke
        // fields are sent.
        strokeColor = "000000";
        if(dic.containsKey("stroke_color"))
            strokeColor = (String)dic.get("stroke_color");

        if(dic.containsKey("stroke_width"))
            strStrokeWidth = (String)dic.get("stroke_width");

        if(dic.containsKey("angle"))
            rotateAngle = (String)dic.get("angle");

        // text_area is x,y,width,height, so "10,20,100,50" becomes Rect(10, 20, 110, 70). Any
        // other number of parts leaves textArea null.
        if(dic.containsKey("text_area")) {
            String areaString = (String)dic.get("text_area");
            String[] parts = areaString.split(",");
            if(parts.length == 4) {
                textArea = new Rect(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[0]) + Integer.parseInt(parts[2]), Integer.parseInt(parts[1]) + Integer.parseInt(parts[3]));
            }
        }

        // TextGifInfo draws a caption on frame i only when startFrame <= i <= endFrame. With the
        // -1 defaults, a caption without frame_end is drawn on no frame.
        startFrame = -1;
        if(dic.containsKey("frame_start"))
            startFrame = Integer.parseInt((String)dic.get("frame_start"));

        endFrame = -1;
        if(dic.containsKey("frame_end"))
            endFrame = Integer.parseInt((String)dic.get("frame_end"));
    }

    /**
     * Makes a blocking HTTP call, so it must run off the main thread, as makeFor's background task
     * does. Returns null for null text or when the call throws.
     */
    public byte[] renderTextFor(final String text) {
        byte[] imageData = null;
        if(text != null) {
            FormBody.Builder builder = new FormBody.Builder();

            if (strFontSize != null)
                builder.add("font_size", strFontSize);

            if (strFontName != null)
                builder.add("font_name", strFontName);

            if (textColor != null)
                builder.add("text_color", textColor);

            if (rotateAngle != null)
                builder.add("text_angle", rotateAngle);

            // Only the size is sent here; the position is applied later, when the returned image
            // is drawn at the area's top-left corner.
            if (textArea != null)
                builder.add("text_area", textArea.width() + "," + textArea.height());

            if (text != null)
                builder.add("text", text);

            if (strStrokeWidth != null && strokeColor != null) {
                builder.add("stroke_width", strStrokeWidth);
                builder.add("stroke_color", strokeColor);
            }

            OkHttpClient client = new OkHttpClient();

            FormBody formBody = builder.build();

            Request request = new Request.Builder()
                    .url("http://gif-maker.example/biaoqing/make/text/index.php")
                    .post(formBody)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                ResponseBody body = response.body();
                imageData = body.bytes();
            } catch (Throwable e) {

            }
        }

        return imageData;
    }

}

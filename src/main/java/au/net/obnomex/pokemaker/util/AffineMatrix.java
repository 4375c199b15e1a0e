/*
 * Holds a 2D affine transform as an Android Matrix, built from six values a, b, c, d, tx, ty given
 * as floats, as JSON from either JSON library, or copied from another Matrix; toJson writes the
 * same six keys back.
 */
package au.net.obnomex.pokemaker.util;

import android.graphics.Matrix;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;

public class AffineMatrix extends Matrix {

	public AffineMatrix(JSONObject pictureTransform) throws JSONException {
		// A missing key makes get throw JSONException, and a value that is not a number makes
		// parseFloat throw NumberFormatException.
		this(	Float.parseFloat(pictureTransform.get("a").toString()),
					Float.parseFloat(pictureTransform.get("b").toString()),
					Float.parseFloat(pictureTransform.get("c").toString()),
					Float.parseFloat(pictureTransform.get("d").toString()),
					Float.parseFloat(pictureTransform.get("tx").toString()),
					Float.parseFloat(pictureTransform.get("ty").toString()));
	}

	public AffineMatrix(org.json.simple.JSONObject pictureTransform) {
		this(	Float.parseFloat(pictureTransform.get("a").toString()), 
					Float.parseFloat(pictureTransform.get("b").toString()),
					Float.parseFloat(pictureTransform.get("c").toString()),
					Float.parseFloat(pictureTransform.get("d").toString()),
					Float.parseFloat(pictureTransform.get("tx").toString()),
					Float.parseFloat(pictureTransform.get("ty").toString()));
	}
	
	public AffineMatrix(String json) {
		this((org.json.simple.JSONObject)JSONValue.parse(json));
	}

	public AffineMatrix(float a, float b, float c, float d, float tx, float ty) {
		// Android's row-major order puts a, c, tx on the first row and b, d, ty on the second;
		// with a=d=1 and tx=5, x shifts by 5.
		this.setValues(new float[] {a, c, tx, b, d, ty, 0, 0, 1});
	}	

	public AffineMatrix(Matrix src) {
		float[] values = new float[9];
		src.getValues(values);
		this.setValues(values);
	}

	public AffineMatrix() {
		// Keep Default Constructor
	}
	
	public String toJson() {
		float[] values = new float[9];
		this.getValues(values);
		
		org.json.simple.JSONObject temp = new org.json.simple.JSONObject();
		// Indexes mirror the constructor's layout, so the output parses back through the String
		// constructor.
		temp.put("a", "" + values[0]);
		temp.put("b", "" + values[3]);
		temp.put("c", "" + values[1]);
		temp.put("d", "" + values[4]);
		temp.put("tx", "" + values[2]);
		temp.put("ty", "" + values[5]);

		return temp.toJSONString();
	}
}

/*
 * Holds a four-cornered region of a ZXing bit matrix given by up to four corner points, fills a
 * missing left or right side with the canvas edge, and keeps the integer bounding box of the
 * corners. Regions are built through the checking constructor, merged side by side with union, and
 * grown vertically on one side with expand, which returns a new region.
 */
package unnamed;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

final class CropRegion {
	private BitMatrix canvas;
	private ResultPoint leftTop;
	private ResultPoint leftBottom;
	private ResultPoint rightTop;
	private ResultPoint rightBottom;

	private int minX;
	private int maxX;
	private int minY;
	private int maxY;

	CropRegion(BitMatrix canvas, ResultPoint leftTop,ResultPoint leftBottom,ResultPoint rightTop,ResultPoint rightBottom)throws NotFoundException{
		// Rejected cases are no top corner, no bottom corner, or a side with a top but no bottom;
		// any region that passes ends up with all four corners set once the missing side is
		// filled.
		if (leftTop == null && rightTop ==null || leftBottom == null && rightBottom==null || leftTop != null && leftBottom == null ||rightTop != null && rightBottom==null) {
			throw NotFoundException.getNotFoundInstance();
		}
		this.setCorners(canvas,leftTop,leftBottom,rightTop,rightBottom);
	}

	/**
	 * Copies the corner references; they are already filled, so only the bounds are recomputed.
	 */
	CropRegion(CropRegion src) {
		this.setCorners(src.canvas, src.leftTop, src.leftBottom,src.rightTop,src.rightBottom);
	}

	private void setCorners(BitMatrix canvas, ResultPoint leftTop,ResultPoint leftBottom,ResultPoint rightTop,ResultPoint rightBottom){
		this.canvas = canvas;
		this.leftTop = leftTop;
		this.leftBottom = leftBottom;
		this.rightTop = rightTop;
		this.rightBottom = rightBottom;
		this.computeBounds();
	}

	/**
	 * Takes the left corners of leftRegion and the right corners of rightRegion on leftRegion's
	 * canvas; if either argument is null the other is returned as is, possibly null.
	 */
	static CropRegion union(CropRegion leftRegion, CropRegion rightRegion) throws NotFoundException {
		if (leftRegion != null) {
			if (rightRegion == null) {
				rightRegion = leftRegion;
			}
			else {
				rightRegion = new CropRegion(leftRegion.canvas, leftRegion.leftTop,leftRegion.leftBottom,rightRegion.rightTop,rightRegion.rightBottom);
			}
		}
		return rightRegion;
	}

	/**
	 * Moves only the chosen side's top up and bottom down, truncating y to int and clamping to the
	 * canvas: top y 5.7 with topExpend 10 gives 0, and bottom y 95 with bottomExpend 10 on height
	 * 100 gives 99. Zero or negative amounts leave that corner alone.
	 */
	final CropRegion expand(int topExpend,int bottomExpend, boolean isLeft) throws NotFoundException{
		ResultPoint nLeftTop=this.leftTop;
		ResultPoint nLeftBottom = this.leftBottom;
		ResultPoint nRightTop =  this.rightTop;
		ResultPoint nRightBottom = this.rightBottom;
		ResultPoint pt;
		if (topExpend > 0){
			pt = isLeft? this.leftTop :this.rightTop ;
			int newTopY = (int) pt.getY() - topExpend;
			newTopY = (newTopY < 0) ? 0 : newTopY;
			ResultPoint newTopPt = new ResultPoint(pt.getX(),newTopY);
			if (isLeft) {
				nLeftTop =newTopPt;
			} else {
				nRightTop = newTopPt;
			}
		}
		if (bottomExpend > 0){
			pt = isLeft? this.leftBottom :this.rightBottom ;
			int newBottomY = (int) pt.getY() +bottomExpend;
			newBottomY = (newBottomY >= this.canvas.getHeight()) ? this.canvas.getHeight() - 1 : newBottomY;
			ResultPoint newBottomPt = new ResultPoint(pt.getX(),newBottomY);
			if (isLeft) {
				nLeftBottom = newBottomPt;
			} else {
				nRightBottom = newBottomPt;
			}
		}
		this.computeBounds();
		return new CropRegion(canvas,nLeftTop,nLeftBottom,nRightTop,nRightBottom);
	}

	// 缺失的一侧角点用画布边缘补齐，再计算包围范围
	private void computeBounds() {
		// When leftTop is null both left corners are replaced, even a given leftBottom, using the
		// right side's y values.
		if(this.leftTop == null){
			this.leftTop = new ResultPoint(0, this.rightTop.getY());
			this.leftBottom = new ResultPoint(0, this.rightBottom.getY());
		}else if (this.rightTop == null){
			this.rightTop =  new ResultPoint(this.canvas.getWidth()-1, this.leftTop.getY());
			this.rightBottom =  new ResultPoint(this.canvas.getWidth()-1, this.leftBottom.getY());
		}
		// Bounds are truncated from float and take the outer of a side's two corners, so a slanted
		// edge yields the wider extent.
		this.minX = (int) Math.min(this.leftTop.getX(),this.leftBottom.getX());
		this.maxX = (int) Math.max(this.rightTop.getX(),this.rightBottom.getX());
		this.minY = (int) Math.min(this.leftTop.getY(),this.rightTop.getY());
		this.maxY = (int) Math.max(this.leftBottom.getY(),this.rightBottom.getY());
	}

	final int getMinX() {
		return this.minX;
	}

	final int getMaxX() {
		return this.maxX;
	}

	final int getMinY() {
		return this.minY;
	}

	final int getMaxY() {
		return this.maxY;
	}

	final ResultPoint getLeftTop() {
		return this.leftTop;
	}

	final ResultPoint getRightTop() {
		return this.rightTop;
	}

	final ResultPoint getLeftBottom() {
		return this.leftBottom;
	}

	final ResultPoint getRightBottom() {
		return this.rightBottom;
	}
}

/*
 * Holds every English text the program shows as final String fields on one shared instance, plus
 * four static helpers that turn those texts into finished display strings. Callers read a field
 * through the single instance and, where the text holds {n} placeholders, fill it with format,
 * which hands the pattern and values to MessageFormat. Texts with newlines become multi-line html
 * through toHtml, and plain strips html tags off again. The table has no mutable state: every
 * field is final and set by its initialiser.
 */
package djbo.hlpt;

import java.text.MessageFormat;

/**
 * The program's single table of English strings, read through {@link #strings}. Texts passed to
 * {@link #format} are MessageFormat patterns: {0}, {1} ... are filled in by the caller, and a
 * single quote would have to be written twice, so these patterns use none.
 */
final class Lang {
   /**
    * Created once when the class is initialised and fixed from then on; callers write
    * Lang.strings.name rather than building a table of their own.
    */
   static final Lang strings = new Lang();

   /**
    * Private, so strings stays the only instance and no other class can construct a second table.
    */
   private Lang() {
   }

   // ---- Common words and buttons ----
   final String ok = "OK";
   /**
    * These hold no placeholders and can be shown directly; passed through format, a text with no
    * braces or quotes comes back unchanged.
    */
   final String cancel = "Cancel";
   final String yes = "Yes";
   final String no = "No";
   final String apply = "Apply";
   final String undo = "Undo";
   /**
    * undo is the short button word, while undoLastChange and redoLastChange are the longer
    * sentences describing the two opposite steps.
    */
   final String undoLastChange = "Undo the last change";
   final String redoLastChange = "Redo the last change undone";
   final String reset = "Reset";
   final String finish = "Finish";
   final String browse = "Browse...";
   final String open = "Open";
   final String save = "Save";
   final String saveAs = "Save As";
   final String paste = "Paste";
   final String dontShowAgain = "Do not show this message again";
   final String filter = "Filter";
   final String selection = "Selection";
   final String layer = "Layer";
   final String pixels = "pixels";
   final String amount = "Amount";
   final String softness = "Softness";
   final String exposure = "Exposure";
   final String threshold = "Threshold";
   final String density = "Density";
   final String smooth = "Smooth";
   final String columns = "Columns";
   final String rows = "Rows";
   final String levelLabel = "Level";
   final String shapeLabel = "Shape";
   final String widthLabel = "Width";
   final String heightLabel = "Height";
   final String strengthText = "Strength";
   final String strengthTooltip = "How strongly the noise is smoothed";
   final String radiusText = "Radius";
   final String lowLabel = "Low";
   final String highLabel = "High";
   final String scaledLabel = "Scaled";
   final String relativeScaling = "Relative scaling";
   final String angleLabel = "Angle";
   /**
    * The field named zoom holds the word Quality, so the visible text is found under this name.
    */
   final String zoom = "Quality";
   final String zoomIn = "Zoom in";
   final String zoomOut = "Zoom out";
   final String zoomToFit = "Zoom to fit";
   final String lockTip = "Keep the width and height in proportion";
   /**
    * lockTip ties width and height together, this one columns and rows; the choice depends on
    * which pair of values the lock links.
    */
   final String lockAspectTip = "Keep the columns and rows in proportion";
   final String spinnerTip = "Edge width in pixels";

   // ---- Value ranges (patterns) ----
   final String rangeHint = "{0} to {1}";
   /**
    * Each of these takes two values, the low and high end of a range: format(rangeToolTip, 1, 100)
    * yields "Level (1 to 100)". MessageFormat formats numbers with the default locale's grouping,
    * so an upper end of 5000 shows as 5,000 in an English locale.
    */
   final String rangeToolTip = "Level ({0} to {1})";
   final String valueRange = "Pixels to move ({0} to {1})";
   final String valueRangeTip = "Block size in pixels ({0} to {1})";
   final String widthRangeTip = "Width ({0} to {1})";
   final String heightRangeTip = "Height ({0} to {1})";
   final String widthRangeTooltip = "Pen width ({0} to {1})";
   final String heightRangeTooltip = "Pen height ({0} to {1})";
   final String brushWidthTip = "Brush width ({0} to {1})";
   final String brushHeightTip = "Brush height ({0} to {1})";

   // ---- Colours and channels ----
   final String red = "Red";
   final String green = "Green";
   final String blue = "Blue";
   final String alpha = "Alpha";
   final String cyan = "Cyan";
   final String magenta = "Magenta";
   final String yellow = "Yellow";
   final String hue = "Hue";
   final String saturation = "Saturation";
   final String brightness = "Brightness";
   final String transparency = "Transparency";
   final String luminanceLabel = "Luminance";
   final String colourLabel = "Colour";
   final String rgb = "RGB";
   final String hsb = "HSB";
   final String notAColour = "not a colour";

   // ---- Tool names ----
   final String pencilTool = "Pencil";
   final String paintBrushTool = "Paint Brush";
   final String eraser = "Eraser";
   final String highlighterName = "Highlighter Pen";
   /**
    * Despite the general field name, the text is the name of one tool, the Copy Brush.
    */
   final String toolName = "Copy Brush";
   final String sprayCan = "Spray Can";
   final String paintCanTool = "Paint Can";
   final String gradientToolName = "Gradient";
   final String colourGrabberTool = "Colour Grabber";
   final String textToolName = "Text";
   final String transformTool = "Transform";
   final String lassoToolName = "Lasso";
   final String scissorsToolName = "Scissors";
   final String wandToolName = "Wand";
   final String compareTool = "Compare and Grab";
   final String colourEffectsTool = "Colour & Effects";

   // ---- Brushes, pens and the paint can ----
   final String eraseStrength = "Erase strength";
   final String darkenLabel = "Darken";
   final String brightenLabel = "Brighten";
   final String confirmText = "Start New";
   /**
    * confirmText is the short button word and confirmTip its tooltip, which spells out that
    * pressing it ends the current copy and lets a new source point be chosen.
    */
   final String confirmTip = "Finish copying and choose a new point to copy from";
   final String globalSprayTip = "Spray everywhere on the canvas at once";
   final String hitRateTitle = "Hit rate";
   final String hitRateLabel = "Hit rate";
   final String fillChannel = "Fill by";
   final String fillChannelTip = "Which colour property decides where the paint flows";
   final String paintFill = "Paint fill";
   final String paintFillTip = "How different a pixel may be from the one clicked on and still be filled";
   final String globalFillTip = "Fill every similar pixel on the canvas, not only connected ones";
   final String autoRefill = "Auto refill";
   final String autoRefillTip = "Redo the last fill when the fill options change";
   final String neighbours = "Neighbours";
   final String neighboursTip = "Also flow into diagonal pixels (8 neighbours) or only up, down, left and right (4)";
   /**
    * neighboursTip and neighbourMode differ only in flow versus grab: the first describes where
    * paint spreads, the second which pixels are picked up, with 8 counting diagonals and 4 only
    * the direct sides.
    */
   final String neighbourMode = "Also grab diagonal pixels (8 neighbours) or only up, down, left and right (4)";

   // ---- Colour grabber ----
   final String chosenColour = "Chosen colour";
   final String pixelColour = "Pixel colour";
   final String grabColourTip = "Grab the colour of the pixel clicked on";
   final String grabTransparencyTip = "Grab the transparency of the pixel clicked on";

   // ---- Line and shape options ----
   final String lineEndTooltip = "Shape of the line ends";
   final String lineEndLabel = "Line ends";
   final String lineEndButt = "Flat";
   final String lineEndSquare = "Square";
   final String lineEndRound = "Round";
   final String dashPatternTitle = "Line dash pattern";
   final String dashPatternLabel = "Dashes";
   final String polygonRoundingLabel = "Corner rounding";
   final String curveLinearTip = "Straight fade";
   final String curveRoundTip = "Round fade";
   final String curveInvRoundTip = "Inverted round fade";
   final String curveSTip = "S-shaped fade";
   final String curveSteppedTip = "Stepped fade";
   final String curveFlatZeroTip = "Flat fade ending at zero";

   // ---- Transparency mode ----
   final String transModeAtop = "Atop";
   final String transModeOver = "Over";
   final String transModeInfo = "How paint mixes with transparent parts of the image:";
   /**
    * Both info patterns take the mode's own word as {0}, so format(transModeAtopInfo,
    * transModeAtop) gives "Atop: paint only where the image is not transparent"; passing the field
    * keeps the label and the explanation in step if the mode word changes.
    */
   final String transModeAtopInfo = "{0}: paint only where the image is not transparent";
   final String transModeOverInfo = "{0}: paint over everything, transparent parts too";

   // ---- Text tool ----
   final String font = "Font";
   final String fontSize = "Font size";
   final String style = "Style";
   final String bold = "Bold";
   final String italic = "Italic";
   final String underline = "Underline";
   final String strikethrough = "Strikethrough";
   final String doubleStrikethrough = "Double strikethrough";
   final String outline = "Outline";
   /**
    * The same two-value range pattern as those above, filled with the smallest and largest outline
    * width.
    */
   final String outlineWidthRange = "Outline width ({0} to {1})";
   final String justifyLeft = "Align left";
   final String justifyCenter = "Centre";
   final String justifyRight = "Align right";
   final String lineSpacing = "Line spacing";
   final String fontTab = "Font";
   final String rotationTab = "Rotation";

   // ---- Rotation ----
   final String rotateTip = "Rotate";
   final String rotate90Tip = "Rotate 90 degrees clockwise";
   final String rotate180Tip = "Rotate 180 degrees";
   final String rotateMinus90Tip = "Rotate 90 degrees anticlockwise";
   final String noRotationTip = "No rotation";
   final String customAngleTip = "Rotate by an angle of your choice, in degrees";
   final String invalidAngleMessage = "Please enter a valid angle in degrees.";

   // ---- Transform tool ----
   final String sizeTab = "Size";
   final String sizeTabTip = "Resize the image or selection";
   final String flipTab = "Flip";
   final String flipTabTip = "Flip the image or selection";
   final String rotateTab = "Rotate";
   final String rotateTabTip = "Rotate the image or selection";
   final String skewTab = "Skew";
   final String skewTabTip = "Skew the image or selection";
   final String perspectiveTab = "Perspective";
   final String perspectiveTabTip = "Change the perspective of the image or selection";
   final String flipHorizontalTip = "Flip horizontally";
   final String flipVerticalTip = "Flip vertically";
   final String applySkewTip = "Apply the skew";
   final String applyResizeTip = "Apply the new size";
   final String applyPerspectiveTip = "Apply the perspective";
   final String smoothResize = "Smooth";
   final String widthTip = "New width in pixels";
   final String heightTip = "New height in pixels";
   final String hSkewTip = "Horizontal skew in degrees ({0} to {1})";
   final String vSkewTip = "Vertical skew in degrees ({0} to {1})";
   /**
    * hSkewTip and vSkewTip each take a range, and skewRangeError takes the same two bounds, so the
    * error can quote the limits the tooltips show: format(skewRangeError, -45, 45) yields "The
    * skew angles must be numbers from -45 to 45."
    */
   final String skewRangeError = "The skew angles must be numbers from {0} to {1}.";
   /**
    * {0} is a word supplied by the caller and {1} one of the four corner names below, e.g.
    * format(perspCornerTip, "Horizontal", topRight) gives "Horizontal position of the top right
    * corner".
    */
   final String perspCornerTip = "{0} position of the {1} corner";
   final String topLeft = "top left";
   final String topRight = "top right";
   final String bottomRight = "bottom right";
   /**
    * Lowercase, which fits their place as {1} in the middle of perspCornerTip.
    */
   final String bottomLeft = "bottom left";

   // ---- Selection tools ----
   final String cutType = "Cut";
   /**
    * The newline in this tip, and in the others in this group, becomes a line break through
    * toHtml: toHtml(cutTypeTip) yields "<html>Moving the selection leaves the background<br>in its
    * old place</html>".
    */
   final String cutTypeTip = "Moving the selection leaves the background\nin its old place";
   final String keepType = "Copy";
   /**
    * Pairs with cutTypeTip: with Cut the vacated place shows the background, with Copy the old
    * pixels stay where they were.
    */
   final String keepTypeTip = "Moving the selection leaves the image\nunchanged in its old place";
   final String deleteSelection = "Delete";
   final String deleteSelectionTip = "Delete the selected area\n(fill it with the background)";
   final String colourChannel = "Select by";
   final String colourChannelTip = "Which colour property decides the pixels grabbed";
   final String selectNewTip = "New selection";
   final String selectUnionTip = "Add to the selection";
   final String selectMinusTip = "Take away from the selection";
   final String selectIntersectTip = "Keep only where the selections overlap";
   final String includeInside = "Also select the pixels enclosed by the area";
   /**
    * Reads in the opposite sense to includeInside: that text adds the enclosed pixels, while this
    * lasso tip leaves out the enclosed pixels of the starting colour.
    */
   final String lassoIncludeInsideTip = "Leave out the enclosed pixels of the colour the lasso starts on";
   /**
    * Describes the same choice as globalFillTip, every similar pixel on the canvas versus only
    * connected ones, but for selecting instead of filling.
    */
   final String selectGlobal = "Select similar pixels everywhere, not only connected ones";
   /**
    * Ends in a colon and a space and holds no placeholder, so a count joined onto its end reads,
    * for example, "Steps back: 3".
    */
   final String undoSteps = "Steps back: ";
   final String undoStepsTip = "How many undo steps back to compare with";
   final String undoUnavailable = "There is no undo history that far back.";
   final String noChanges = "No differences were found.";
   final String selAreaNoChangeTitle = "Selection not changed";
   final String selAreaNoChangeMessage = "Nothing was painted on the selection.";
   final String selAreaNoChangeDetail = "Only the selected area can be painted. To change the area, use";
   final String selAreaFloatTransTitle = "Floating transparency";
   final String selAreaFloatTransMessage = "Floating transparency is on.";
   final String selAreaFloatTransDetail = "Transparent parts of the selection show the image below it.";
   final String selectionUnchangedMessage = "The selection was not changed.";
   final String cutShape = "Cut shape";
   final String cutShapeTip = "The shape the cut line follows";
   final String shapeRectangle = "Rectangle";
   final String shapeEllipse = "Ellipse";
   final String shapePolygon = "Polygon";
   final String shapeFreehand = "Freehand";
   final String polygonSides = "Sides";
   final String freehandBack = "Back";
   final String freehandBackTip = "Undo the last freehand line";
   final String grabArea = "Grab Area";
   final String grabAreaTip = "Complete the cut and grab the pixels";

   // ---- Colour & effects tool ----
   final String applyTip = "Apply the filter to the image";
   final String undoTip = "Undo the last filter";
   /**
    * {0} takes a filter's display name, so format(filterFailed, blur) gives "The Blur filter
    * failed."
    */
   final String filterFailed = "The {0} filter failed.";

   // ---- Filters ----
   final String blur = "Blur";
   final String blockBlur = "Block Blur";
   final String blackAndWhite = "Black & White";
   final String blackAndWhiteTitle = "Black and White";
   final String cmyTitle = "CMY";
   final String cmyLabel = "Changes the amount of cyan, magenta and yellow";
   final String chromeTitle = "Chrome";
   final String chromeLabel = "Raised metallic chrome effect";
   final String channelMixTitle = "Channel Mixer";
   final String channelMixLabel = "Mixes each colour with the other two";
   final String colourFilter = "Colour Filter";
   final String colourFilterDesc = "Filters the image light with the selected paint";
   final String colourFilterMultiply = "Multiply";
   final String colourFilterMultiplyTip = "Darkens the image\nby multiplying it with the paint";
   final String colourFilterScreen = "Screen";
   final String colourFilterScreenTip = "Lightens the image\nby screening it with the paint";
   final String filterTitle = "Contrast";
   final String filterLabel = "Changes brightness or colour contrast";
   final String brightnessTip = "Change the contrast of brightness only";
   final String colourTip = "Change the contrast of each colour";
   final String diffuseName = "Diffuse";
   final String diffuseDesc = "Pixels bleed randomly into each other";
   final String diffuseBarLabel = "Diffuseness";
   final String dissolveName = "Dissolve";
   final String dissolveDesc = "Dissolves pixels into the background or the paint";
   final String dissolveBarLabel = "Dissolve";
   final String dissolveToBg = "To background";
   final String dissolveToBgTip = "Dissolve into the background";
   final String dissolveToPaint = "To paint";
   final String dissolveToPaintTip = "Dissolve into the selected paint";
   final String edgeDetectName = "Edge Detect";
   final String edgeDetectDesc = "Detects and shows the edges in the image";
   final String featherName = "Feather Edges";
   final String featherDesc = "Fades the image edges to the background or the paint";
   final String featherToBg = "To background";
   final String featherToBgTip = "Fade the edges into the background";
   final String featherToPaint = "To paint";
   final String featherToPaintTip = "Blend the edges with the selected paint";
   final String edgeWrap = "Edge Wrap";
   final String emboss = "Emboss";
   final String lightDirection = "Light from";
   final String lightNorthWest = "Top left";
   final String lightNorthEast = "Top right";
   final String lightSouthWest = "Bottom left";
   final String lightSouthEast = "Bottom right";
   final String exposureLabel = "Simulates more or less light exposure";
   final String gainTitle = "Gain";
   final String gainDescription = "Adjusts the gain and bias of the image";
   final String gainLabel = "Gain";
   final String biasLabel = "Bias";
   final String gammaTitle = "Gamma";
   final String gammaDescription = "Changes the gamma of each colour";
   final String gammaAllTooltip = "Change red, green and blue together";
   final String grayFilterName = "Grayscale";
   final String grayFilterDescription = "Turns a colour image into a gray image";
   final String hsbFilterName = "HSB";
   final String hsbFilterDescription = "Changes hue, saturation and brightness";
   final String hsbScaledTooltip = "Scale the change to the current values";
   final String hslFilterName = "HSL";
   final String hslFilterDescription = "Changes hue, saturation and luminance";
   final String hslScaledTooltip = "Scale the change to the current values";
   final String invertTitle = "Invert";
   final String invertLabel = "Inverts the chosen colour channels";
   final String invertRedTip = "Invert red";
   final String invertGreenTip = "Invert green";
   final String invertBlueTip = "Invert blue";
   final String invertAlphaTip = "Invert transparency";
   final String invertNoChannel = "Please choose at least one channel to invert.";
   final String noiseRedTitle = "Noise Reduction";
   final String noiseRedLabel = "Reduces noise or graininess by smoothing";
   final String repeatsLabel = "Repeats";
   final String repeatsTooltip = "How many times the smoothing is repeated";
   final String oilTitle = "Oil Paint";
   final String oilLabel = "Makes the image look like an oil painting";
   final String oilTooltip = "Brush stroke size";
   final String paintBehindTitle = "Paint Behind";
   final String paintBehindLabel = "Paints behind the image with the selected paint";
   final String paintBehindNeedsTransparency = "Paint Behind only works on images with transparent parts.";
   final String paintOverName = "Paint Over";
   final String paintOverDescription = "Paints over the image with the selected paint";
   final String posteriseName = "Posterise";
   final String posteriseDescription = "Reduces the colours to bands";
   final String rgbFilterTitle = "RGB";
   final String rgbFilterLabel = "Changes the amount of red, green and blue";
   final String sepiaName = "Sepia";
   final String sepiaDescription = "Gives the image an old brown tone";
   final String sharpenName = "Sharpen";
   final String sharpenDescription = "Sharpens the edges in the image";
   final String solarize = "Solarize";
   final String solarizeTip = "Partly reverses the tones of the image";
   final String tempTintTitle = "Temperature & Tint";
   final String tempTintDescription = "Changes the colour temperature and tint";
   final String temperature = "Temperature";
   final String tint = "Tint";
   final String thresholdTitle = "Threshold";
   final String thresholdDescription = "Paints where the image is brighter or darker than a level";
   final String thresholdDarker = "Darker";
   final String thresholdDarkerTip = "Paint where the image is darker than the threshold";
   final String thresholdBrighter = "Brighter";
   final String thresholdBrighterTip = "Paint where the image is brighter than the threshold";
   final String thresholdBarTip = "Brightness threshold";
   final String tileTitle = "Tile";
   final String tileDescription = "Tiles the image into rows and columns of smaller copies";
   final String transparencyName = "Transparency";
   final String transparencyDescription = "Changes the transparency of the image";
   final String tritoneName = "Tritone";
   final String tritoneDescription = "Tones the image with three colours";
   final String highlights = "Highlights";
   final String midtones = "Midtones";
   final String shadows = "Shadows";
   final String unsharpName = "Unsharp Mask";
   final String unsharpDescription = "Sharpens by adding contrast to the edges";
   final String unsharpAmountTip = "How much contrast is added to the edges";
   final String unsharpRadiusTip = "Edge radius ({0} to {1})";
   final String unsharpThresholdTip = "How different pixels must be to count as an edge";

   // ---- Channel gradient dialog ----
   final String channelGradient = "Channel Gradient";
   final String channelGroup = "Channels";
   final String channelGroupTip = "Which group of colour channels to change";
   final String rgbGroup = "RGB";
   final String cmyGroup = "CMY";
   final String hsbGroup = "HSB";
   final String adjustType = "Adjust";
   final String adjustTypeTip = "How the gradient changes the channel values";
   final String adjustProportional = "Proportional";
   final String adjustAdditive = "Additive";
   final String adjustAbsolute = "Absolute";
   final String linearGradient = "Linear gradient";
   final String radialGradient = "Radial gradient";
   final String conicalGradient = "Conical gradient";
   final String starGradient = "Star gradient";
   final String cyclic = "Cyclic";
   final String cyclicTip = "Repeat the gradient";
   final String centerPoint = "Centre";
   final String centerPointTip = "Move the gradient points back to the centre";
   final String enableChannelTip = "Change the {0} channel";
   /**
    * Each of these takes a channel name as {0}, e.g. format(absoluteStartTip, red) gives "The Red
    * value at the start of the gradient"; the absolute pair speaks of values, the relative pair of
    * changes.
    */
   final String absoluteStartTip = "The {0} value at the start of the gradient";
   final String absoluteEndTip = "The {0} value at the end of the gradient";
   final String relativeStartTip = "The {0} change at the start of the gradient";
   final String relativeEndTip = "The {0} change at the end of the gradient";
   final String applyChangesQuestion = "Apply the changes?";

   // ---- Texture paint ----
   final String openTextureTip = "Open an image file as the texture";
   final String saveTextureTip = "Save the texture";
   final String saveTextureTitle = "Save Texture";
   final String pasteTextureTip = "Paste the clipboard image as the texture";
   final String fromSelection = "From selection";
   final String fromSelectionTip = "Use the selected area as the texture";
   final String rotateLeftTip = "Rotate left";
   final String rotateRightTip = "Rotate right";
   final String textureTab = "Texture";
   final String colourTab = "Colour";
   final String textureLabel = "Texture";
   final String colourAndTransparency = "Colour and transparency";
   final String colourPickerTip = "Picker: drag from the paint preview to take the colour of any point on the screen";

   // ---- Print settings ----
   final String printSettingsTitle = "Print Settings";
   final String horizontalAlignment = "Horizontal alignment";
   final String verticalAlignment = "Vertical alignment";
   final String alignLeft = "Left";
   final String alignCenter = "Centre";
   final String alignRight = "Right";
   final String alignTop = "Top";
   final String alignBottom = "Bottom";
   final String autoOrientPage = "Turn the page to fit";
   final String autoOrientPageTip = "Print in landscape when the image is wider than it is high";
   final String scaleDownToFit = "Shrink to fit the page";
   final String scaleDownToFitTip = "Shrink images that are too big for the page";
   final String scaleUpToFit = "Enlarge to fit the page";
   final String scaleUpToFitTip = "Enlarge images that are smaller than the page";

   // ---- Image files ----
   final String trimImage = "Trim image";
   final String trimImageTip = "Cut away the transparent edges before saving";
   /**
    * {0} takes the default setting, e.g. format(zoomDefaultTip, "100%") gives "Default: 100%"; a
    * String is inserted as it is, with no number formatting.
    */
   final String zoomDefaultTip = "Default: {0}";
   final String previewOptions = "Options";
   final String imageLoadFailed = "Could not load image";
   final String browserError = "Could not open the web browser.";

   // ---- Batch resize ----
   final String batchResizeTitle = "Batch Resize";
   final String widthTooltip = "New width as a percentage of the old width";
   final String heightTooltip = "New height as a percentage of the old height";
   final String sourceFolderLabel = "Source folder";
   final String sourceFolderTooltip = "Folder holding the images to resize";
   final String targetFolderLabel = "Target folder";
   final String targetFolderTooltip = "Folder to save the resized images in";
   final String prefixLabel = "Name prefix";
   final String prefixTooltip = "Text added to the start of each new file name";
   final String suffixLabel = "Name suffix";
   final String suffixTooltip = "Text added to the end of each new file name";
   final String includeSubfoldersLabel = "Include subfolders";
   final String resize = "Resize";
   final String resizingTitle = "Resizing images";
   /**
    * {0} names the rejected value and {1} the upper limit. A String argument is inserted as it is,
    * while a number is formatted, so format(invalidPercentMessage, "abc", 1000) gives "abc is not
    * a valid percentage. Please enter a number above 1 and up to 1,000." in an English locale.
    */
   final String invalidPercentMessage = "{0} is not a valid percentage. Please enter a number above 1 and up to {1}.";
   final String noSourceFolderMessage = "Please choose a source folder.";
   final String invalidSourceFolderMessage = "{0} is not a valid source folder.";
   final String invalidTargetFolderMessage = "Please choose a valid target folder.";
   final String sameFoldersMessage = "The source and target folders must be different.";
   final String invalidPrefixMessage = "The prefix holds characters that cannot be used in a file name.";
   final String invalidSuffixMessage = "The suffix holds characters that cannot be used in a file name.";
   final String targetNotEmptyWarning = "The target folder is not empty. Files in it may be overwritten. Continue?";
   final String noImagesFoundMessage = "No images were found in {0}.";
   /**
    * {0} counts the images resized and {1} all images found, e.g. format(resizeDoneMessage, 7, 9)
    * gives "7 of 9 images were resized."
    */
   final String resizeDoneMessage = "{0} of {1} images were resized.";
   final String resizeErrorMessage = "The images could not all be resized.";
   final String folderNotFoundMessage = "The folder {0} was not found.";
   final String folderNotReadableMessage = "The folder {0} cannot be read.";
   final String folderNotWritableMessage = "The folder {0} cannot be written to.";
   /**
    * The folder and file messages take their subject as {0}; MessageFormat shows an argument that
    * is neither a number, a date nor a String by its toString, so passing a File prints its path.
    */
   final String saveFailedMessage = "Could not save {0}.";
   // canvas (ImCanv, ImSel)
   final String cropOrScaleDownQuestion = "The selected area would become {0} x {1} pixels, larger than the {2} x {3} image.\nCrop it to the image size, scale it down to fit, or keep its size?";
   /**
    * These three answer cropOrScaleDownQuestion, which takes the new width and height as {0} and
    * {1} and the image's width and height as {2} and {3}: format(cropOrScaleDownQuestion, 800,
    * 600, 640, 480) begins "The selected area would become 800 x 600 pixels, larger than the 640 x
    * 480 image." Its newline becomes a line break through toHtml.
    */
   final String cropOption = "Crop";
   final String scaleDownOption = "Scale down";
   final String keepSizeOption = "Keep size";
   final String clipboardEmptyMessage = "The clipboard holds no image.";
   final String importSelectionFailedMessage = "Could not read the image {0}.";
   final String cut = "Cut";
   final String copy = "Copy";
   final String redo = "Redo";
   final String cutTip = "Cut the selected area onto the clipboard";
   final String copyTip = "Copy the selected area, or the whole image, onto the clipboard";
   final String pasteTip = "Paste the clipboard image as a new selected area";
   final String importSelection = "Import Selection...";
   final String selectAreaTip = "An area of the image is selected; click to put it onto the image";

   /** Fills a MessageFormat pattern with the given values. */
   static String format(final String pattern, final Object... args) {
      // Values are matched to placeholders by index, {0} taking the first. A placeholder with no
      // matching value stays in the output as {n}, extra values are ignored, and numbers are
      // formatted for the default locale, so plain digits must be passed as Strings. For example
      // format("{0} to {1}", 1) returns "1 to {1}".
      return MessageFormat.format(pattern, args);
   }

   /** Wraps text in html tags, turning each newline into a line break. */
   static String toHtml(final String text) {
      // Only the newline character is replaced, so a carriage return from Windows line ends stays
      // in the text; nothing else is escaped, so a < or & inside the text is read as html. For
      // example toHtml("a\nb") returns "<html>a<br>b</html>".
      return "<html>" + text.replace("\n", "<br>") + "</html>";
   }

   /** Html text that looks like a link (underlined); the caller sets the colour. */
   static String toLinkText(final String text) {
      // Unlike toHtml, newlines are not turned into breaks, and the text is inserted unescaped.
      return "<html><u>" + text + "</u></html>";
   }

   /** Strips html tags, leaving the plain text. */
   static String plain(final String text) {
      // Removes every run from a < to the next >, so plain(toHtml("a\nb")) returns "ab": the <br>
      // vanishes without leaving a space. A < with no later > is kept, but text such as "1 < 2 >
      // 0" loses "< 2 >" and becomes "1  0".
      return text.replaceAll("<[^>]*>", "");
   }
}

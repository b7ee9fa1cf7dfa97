package djbo.hlpt;

// record of information on an undo/redo event / step etc
class UndoRedoItem 
{
	// the part of the main canvas that was altered but NOT the selected  
	// area itself
	// - this can be null if the undo/redo item doesn't include any
	//   changes to the main canvas object itself 
	MainCanvasUndoRedoInfo canvasInfo;
	
	// rebuildable selected area info, ie what when applied on the main canvas   
	// during an undo will get it looking the same way that it had looked 
	// before it was undone
	SelectedAreaUndoRedoInfo selectionInfo;


	// CONSTRUCTORS
	
	UndoRedoItem(MainCanvasUndoRedoInfo canvasInfo)
	{
		this.canvasInfo = canvasInfo;
	}
	
	UndoRedoItem(SelectedAreaUndoRedoInfo selareaInfo)
	{
		this.selectionInfo = selareaInfo;
	}
	
	UndoRedoItem(MainCanvasUndoRedoInfo canvasInfo,
		SelectedAreaUndoRedoInfo selectionInfo)
	{
		this.canvasInfo = canvasInfo;
		this.selectionInfo = selectionInfo;
	}
	
	
	// BUSINESS
	
	final void release()
	{
		if (canvasInfo != null)
		{
			canvasInfo.dispose();
		}
		if (selectionInfo != null)
		{
			selectionInfo.dispose();
		}
	}
}

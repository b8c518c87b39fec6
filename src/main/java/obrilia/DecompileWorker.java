package obrilia;

class DecompileWorker extends WorkerTask<Void> {
    final DecompileView owner;

    DecompileWorker(DecompileView owner) {
        this.owner = owner;
    }

    protected Void decompile() {
        // Reads the combo box from this worker thread, not the dispatch thread.
        owner.decompileSelected();
        return null;
    }

    @Override
    protected Void doInBackground() {
        return decompile();
    }
}

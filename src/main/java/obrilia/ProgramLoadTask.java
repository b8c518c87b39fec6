/*
 * Background worker that runs LoadedProgram.load off the event thread; doInBackground yields null,
 * so the task carries no result, only the effects of loading.
 */
package obrilia;

import javax.annotation.Nullable;

class ProgramLoadTask extends WorkerTask
{
    final LoadedProgram program;
    final MainWindow window;

    ProgramLoadTask(MainWindow window, LoadedProgram program)
    {
        this.window = window;
        this.program = program;
    }

    @Nullable
    protected Void loadProgram()
    {
        program.load();
        return null;
    }

    @Override
    @Nullable
    protected Object doInBackground()
    {
        return loadProgram();
    }
}

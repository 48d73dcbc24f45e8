package hk.edu.lorsatix.dbsandroidlibrary.tools;

/**
 * Listener interfaces shared by the handlers
 **/

public class Handler
{
    //interface that will run when done
    public interface DoneListener<E>
    {
        /**
         * Receives the finished result.
         */
        public void doneHandling(E object);
    }

    //interface that will run when failed
    public interface FailListener
    {
        /**
         * Carries no cause for the failure.
         */
        public void failHandling();
    }
}

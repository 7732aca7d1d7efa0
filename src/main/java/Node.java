/**
 a way-point on a path, containing all info about segment
 */
public final class Node {
    /**
     the next way point
     */
    public Node next = null;
    /**
     the start point of the path
     */
    public int start = 0,
    /**
     the length of the line
     */
    length = 0,
    /**
     the x position
     */
    x = 0,
    /**
     the y position
     */
    y = 0;

    /**
     create new way-point

     @param x x position
     @param y y position
     @param next reference to the next Node, or null if it is the end of the line
    */
    public Node(int x, int y, Node next) {
        this.x = x;
        this.y = y;
        this.next = next;
    }

    /**
     end point of path
     */
    public final int getEnd() {
        return start + length;
    }

}

// One blob of the blobs background: position and speed, in 1/16 pixels.
class mmblob
{
  int x;
  int y;
  int sx;
  int sy;
}

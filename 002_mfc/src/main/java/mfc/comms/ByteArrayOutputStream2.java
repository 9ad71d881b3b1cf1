package mfc.comms;

import java.io.ByteArrayOutputStream;

public class ByteArrayOutputStream2 extends ByteArrayOutputStream {

  private static final char[] charTable = 
    { '0', '1', '2', '3', '4', '5',
      '6', '7', '8', '9', 'A', 'B',
      'C', 'D', 'E', 'F' };
	
  public synchronized String toHexString(boolean trimrdw) {
	int offs = 0;
	int offscount = count;
	if (trimrdw) { offs = 4; offscount -= offs; }
	if (offscount < 1) return "";
    char [] result = new char[offscount << 1];  // Each byte gives two chars
    int k = 0;
    for (int j=offs; j<count; j++)
    {
      int i = buf[j] & 0xff;
      result[k++] = charTable[i >>> 4];
      result[k++] = charTable[i & 0x0f];
    }
    return new String(result);
  }
  
  // Drops NUL, CR and LF bytes, optionally skipping a leading 4-byte record descriptor word
  public synchronized String toString(boolean trimrdw) {
	int offs = 0;
	if (trimrdw) offs = 4;
	if ((count - offs) < 1) return "";
    int writeI=count, jumpI=count, offsmin1=offs-1;
    while (jumpI > offs) {
      jumpI--;
      while ((jumpI > offsmin1) && ((buf[jumpI]=='\u0000') || (buf[jumpI]=='\n') || (buf[jumpI] =='\r'))) {
    	jumpI--;
      }
      if ((jumpI > offsmin1) && (jumpI != --writeI)) {
        buf[writeI] = buf[jumpI];
      }
    }
    return new String(this.buf, writeI, this.count-writeI);
  }

  // Blanks NUL, CR and LF bytes, drops spaces in front of quotes and trims the result
  public synchronized String toTrimmedString() {
	for (int i=0; ((i<2) && (i<this.count)); i++) {
      if (buf[i]=='\u0000' || buf[i]=='\n' || buf[i]=='\r')
        buf[i] = 0x20;
    }
    if (this.count >= 5) {
      for (int i=2; i<this.count; i++) {
        if (buf[i]=='\u0000' || buf[i]=='\n' || buf[i]=='\r')
          buf[i] = 0x20;
        else if (i+2 < this.count && buf[i]=='\"' && buf[i-1]=='\"' && buf[i-2]=='V') {
          buf[i-2] = 0x20;
          buf[i-1] = 0x20;
          buf[i]   = 0x20;
          buf[i+1] = 0x20;
          buf[i+2] = '\"';
        }
      }
    }
    int writeI=count, jumpI=count, nulljumpI;
    while (jumpI > 0) {
      writeI--;
      if (--jumpI < writeI)
        buf[writeI] = buf[jumpI];
      if (buf[writeI]=='\"') {
        if ((--jumpI > -1) && (buf[jumpI]=='?')){
          nulljumpI = jumpI-1;
          while ((nulljumpI > -1) && (buf[nulljumpI]==0x20))
            nulljumpI--;
          if ((nulljumpI > -1) && (buf[nulljumpI]=='\"')){
            jumpI = nulljumpI;
            buf[--writeI] = '?';
          }
        } else
		while (jumpI > -1 && buf[jumpI]==0x20)
		  jumpI--;
        if (jumpI > -1)
          buf[--writeI] = buf[jumpI];
      }
    }
    while (writeI < count && buf[writeI]==0x20)
      writeI++;
    int endI = count-1;
    while (endI >= writeI && buf[endI]==0x20)
      endI--;
    int newcount = endI+1;
    return new String(this.buf, writeI, newcount-writeI);
  }

}

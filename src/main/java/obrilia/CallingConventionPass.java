package obrilia;

import java.util.Set;

// Adjusts the transfer locations of parameters and return values to the
// calling convention of the w/x registers.
public class CallingConventionPass extends Transform {
	private static final Log LOG = Log.get(AbstractCallEmitter.class);

  // The first 8 parameters go to w0-w7 or x0-x7, later ones get a location
  // numbered from 0. Locations that are already known are only reported.
  @Override
  public FunctionType transform(FunctionType ftype, int callingConvention) {
    // Pads the type with undefined varargs up to the 8 register slots before locations are
    // assigned.
    ftype =
        appendUndefVarargs(ftype, callingConvention, 8);
    FunctionBuilder builder = new FunctionBuilder(ftype);
    
    for (int i = 0; i < ftype.getParameters().size(); ++i) {
      Parameter p = ftype.getParameters().get(i);
      assert p.getType() instanceof IntType || p.getType() instanceof PointerType;
      Location pl;
      final int argsInR = 8;
      if (i >= argsInR) {
        // Parameters following the register parameters are numbered from 0
        pl = new Location(i - argsInR);
      } else {
        // w for values of at most 4 bytes, x otherwise
        String name = "x";
        // Size is computed without a type context, so every parameter type must know its size on
        // its own.
        if (p.getType().getByteSize((TypeContext) null) <= 4) {
          name = "w";
        }
        int registerIndex = i;
        pl = new Location(name + registerIndex);
      }
      if (!p.getLocation().equals(pl)) {
        if (p.getLocation().getKind() != LocationKind.UNKNOW) {
          LOG.warn("The function " + ftype.getName() + " has for the parameter " + p.getName()
              + " the transfer place " + p.getLocation()
              + " while it should be transfered at " + pl
              + " according to the calling convention. Will not change this.");
        } else {
          builder.setParameterLocation(i, pl);
        }
      }
    }

    // Only a single return value is placed, always in register 0. Several returns are left
    // untouched.
    if (ftype.getReturns().size() == 1) {
      Parameter rp = ftype.getReturns().get(0);
      assert rp.getType() instanceof IntType || rp.getType() instanceof PointerType;
      Location rpl;
      String name = "x";
      if (rp.getType().getByteSize((TypeContext) null) <= 4) {
        name = "w";
      }
      rpl = new Location(name + "0");
      if (!rp.getLocation().equals(rpl)) {
        if (rp.getLocation().getKind() != LocationKind.UNKNOW) {
          LOG.warn("The function " + ftype.getName() + " has for the return value the transfer place "
            + rp.getLocation() + " while it should be transfered at " + rpl
            + " according to the calling convention. Will not change this.");
        } else {
          builder.setReturnLocation(0, rpl);
        }
      }
    } else if (ftype.getReturns().size() > 1) {
    }
    return builder.build();
  }

  /**
   * Adds a parameter for each w/x register among the given inputs.
   */
  @Override
  public void collectInto(FunctionType ftype,
      FunctionBuilder builder, Set<InitialValue> inputs) {
    boolean[] w = new boolean[32];
    boolean[] x = new boolean[32];
    // Registers already used by the existing parameters
    boolean[] existingArgs = new boolean[32];
    for (InitialValue arg : inputs) {
      if (!arg.register.startsWith("w") && !arg.register.startsWith("x")) {
        throw new RuntimeException("Implement me for " + arg);
      }
      int regIdx = Integer.parseInt(arg.register.substring(1));
      if (arg.register.startsWith("w")) {
        w[regIdx] = true;
      } else {
        x[regIdx] = true;
      }
    }
    for (Parameter p: (Iterable<Parameter>) ftype.getParameters()) {
      if (p.getLocation().getKind() == LocationKind.REGISTER) {
        String loc = p.getLocation().getRegisterName();
        assert loc.startsWith("w") || loc.startsWith("x");
        int r = Integer.parseInt(loc.substring(1));
        existingArgs[r] = true;
      }
    }
    // The number of the variable arg that we name
    int argIdx = ftype.getParameters().size() + 1;
    for (int i = 0; i < 32; i++) {
      // Check that we have not wrong register args clash !
      if (existingArgs[i] && (w[i] || x[i])) {
        throw new RuntimeException();
      }
      if (!(w[i] || x[i])) {
        continue;
      }
      // When both w and x of the same register are inputs, x wins and yields one 8-byte parameter.
      int size = (x[i]) ? 8 : 4;
      String reg = "w";
      if (x[i]) {
        reg = "x"; 
      }
      reg += i;
      String argName = "ARG_" + argIdx;
      builder.addParameterWithType(new IntType(Signedness.UNDEF, size), new Location(reg), argName, false);
      ++argIdx;
    }
  }

}
